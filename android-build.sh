#!/bin/bash
# Run by Maven: fetches android-libs.txt (group:version:type artifacts) flat, as their POMs don't
# resolve, unpacks the classes onto the class path and makes R and the resource apk with aapt.
set -e
cd "$(dirname "$0")/target"
mkdir -p aar gen test-classes/com/android/tools
if [ ! -f unpacked ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>1</version><dependencies>'
    while IFS=': ' read -r g v t artifacts; do for a in $artifacts; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; done < ../android-libs.txt
    echo '</dependencies></project>'; } > libs-pom.xml
  mvn -B -q -f libs-pom.xml dependency:copy-dependencies -DoutputDirectory=libs
  for f in libs/*.jar; do unzip -qo $f -d classes; done
  for f in libs/*.aar; do
    d=aar/$(basename $f .aar); unzip -qo $f -d $d
    [[ $d == */monitor-* ]] && out=test-classes || out=classes
    [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $out
  done
  # aapt 1 knows neither the <id> shorthand nor API 31's lStar.
  sed -i 's/<id name=/<item type="id" name=/g; /<attr name="android:lStar"\/>/d' aar/*/res/values*/*.xml
  rm -rf classes/module-info.class classes/META-INF/versions
  touch unpacked
fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  $(printf -- '-S %s ' aar/*/res) -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | paste -sd:)
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.calteto.radioarena\n' \
  $PWD/../src/main/AndroidManifest.xml $PWD/resources.ap_ > test-classes/com/android/tools/test_config.properties
