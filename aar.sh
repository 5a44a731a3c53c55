#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and one aapt run
# over the app's and the AARs' resources writes target/resources.ap_ and every library's R class.
set -e
T=target; C=$T/classes; G=$T/generated-r
rm -rf $G; mkdir -p $C $G
S=(); P=()
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $C
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $C; done
  P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  if [ -d $d/res ]; then
    # aapt 1 knows neither <id name=.../> in values nor the API 31 attribute android:lStar.
    find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    S+=(-S $d/res)
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $G --extra-packages $(IFS=:; echo "${P[*]}") -F $T/resources.ap_
rm $G/com/renratia/narrator/R.java
# core's ColorStateListItem reads the lStar index by the platform attribute's name.
sed -i 's/^\(\s*public static int ColorStateListItem_lStar=\)\(.*\)$/&\n    public static int ColorStateListItem_android_lStar=\2/' $G/androidx/core/R.java
javac -nowarn -d $C $(find $G -name R.java)
