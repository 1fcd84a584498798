#!/bin/bash
# Compiles the app's resources together with those of its AAR dependencies, and puts the AARs' classes on the class path.
set -e
T=target
rm -rf $T/res-stage $T/generated-sources/r && mkdir -p $T/res-stage $T/generated-sources/r $T/res $T/classes
S=(); P=()
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename $a .aar); rm -rf $d; mkdir -p $d; (cd $d && unzip -q -o ../$(basename $a))
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -q -o ../../$d/classes.jar -x META-INF/MANIFEST.MF > /dev/null 2>&1 || true)
  if [ -d $d/res ] && [ -s $d/R.txt ]; then
    n=$(basename $d); cp -r $d/res $T/res-stage/$n
    S+=(-S $T/res-stage/$n); P+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  fi
done
# aapt predates <id/> and attributes newer than the framework it is given.
sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' $T/res-stage/*/values*/*.xml
cp src/main/AndroidManifest.xml $T/res/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/res/resources.ap_ \
  --extra-packages $(IFS=:; echo "${P[*]}")
rm $T/generated-sources/r/ru/bradatro/app/R.java
