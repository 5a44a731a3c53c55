/*
 * A book as the player and Store know it: Store keys positions and pages by its id.
 */
package com.renratia.narrator.data

data class Book(val id: String)
