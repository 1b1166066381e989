#!/usr/bin/env bash
# ./build.sh [start] [maven args]: fetches the AARs once into build/, packs resources with aapt, runs the tests
# (start: only StartMainActivity, which launches MainActivity under Robolectric and prints the screen's texts)
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
B=$PWD/build P=com/brivatix/vpndnsandroidclient
if [ ! -f $B/deps.jar ]; then
  rm -rf $B; mkdir -p $B/c
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    for d in androidx.activity:activity{,-compose}:1.9.3 androidx.annotation:annotation-experimental:1.4.1 \
      androidx.annotation:annotation-jvm:1.8.1:jar androidx.arch.core:core-common:2.2.0:jar androidx.arch.core:core-runtime:2.2.0 \
      androidx.autofill:autofill:1.0.0 androidx.collection:collection-jvm:1.4.4:jar androidx.concurrent:concurrent-futures:1.1.0:jar \
      androidx.compose.animation:animation{,-core}-android:1.7.6 androidx.compose.foundation:foundation{,-layout}-android:1.7.6 \
      androidx.compose.material3:material3-android:1.3.2 androidx.compose.material:material-{icons-core,ripple}-android:1.7.6 \
      androidx.compose.runtime:runtime{,-saveable}-android:1.7.6 androidx.compose.ui:ui{,-geometry,-graphics,-test,-test-junit4,-text,-unit,-util}-android:1.7.6 \
      androidx.core:core{,-ktx}:1.13.1 androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 \
      androidx.graphics:graphics-path:1.0.1 androidx.interpolator:interpolator:1.0.0 androidx.lifecycle:lifecycle-common-jvm:2.8.7:jar \
      androidx.lifecycle:lifecycle-{livedata-core,process,runtime-android,viewmodel-android,viewmodel-compose-android,viewmodel-savedstate}:2.8.7 \
      androidx.lifecycle:lifecycle-runtime-compose-android:2.8.3 androidx.profileinstaller:profileinstaller:1.3.1 \
      androidx.savedstate:savedstate{,-ktx}:1.2.1 androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.1.0 \
      androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.test:{core:1.5.0,runner:1.5.0,monitor:1.8.0,annotation:1.0.1} \
      androidx.test.espresso:espresso-{core:3.5.0,idling-resource:3.7.0} androidx.test.ext:junit:1.1.5 androidx.test.services:storage:1.4.2
    do IFS=: read g a v t <<<$d
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; echo '</dependencies></project>'; } > $B/pom.xml
  mvn -B -q -f $B/pom.xml dependency:copy-dependencies -DoutputDirectory=$B/x
  for f in $B/x/*.jar; do unzip -qo $f -d $B/c; done
  for f in $B/x/*.aar; do
    d=${f%.aar}; unzip -qo $f -d $d
    for j in $d/classes.jar $d/libs/*.jar; do unzip -qo $j -d $B/c; done
  done
  sed -i -E 's/<id name=/<item type="id" name=/g;/"android:lStar"/d' $B/x/*/res/values*/*.xml
  rm -f $B/c/META-INF/MANIFEST.MF; jar cf $B/deps.jar -C $B/c .
fi
rm -rf $B/g $B/r; mkdir -p $B/g $B/r/com/android/tools
S=() E=
for d in $B/x/*/; do
  [ -d $d/res ] && S+=(-S $d/res)
  E+=$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-):
done
sed 's/ *android:dataExtractionRules="[^"]*"//;s#</application>#<activity android:name="androidx.activity.ComponentActivity"/>&#' \
  src/main/AndroidManifest.xml > $B/AndroidManifest.xml
aapt package -f --auto-add-overlay -M $B/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -F $B/app.ap_ -A src/main/assets -m -J $B/g -S src/main/res "${S[@]}" --extra-packages ${E%:}
grep -o '\w* = [0-9]*' src/main/java/$P/R.java | while read n _ v; do
  grep -q "int $n=$(printf 0x%x $v);" $B/g/$P/R.java || { echo "R.java: $n is not $v in aapt's table" >&2; exit 1; }
done
rm $B/g/$P/R.java
javac -nowarn -d $B/r $(find $B/g -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  $B/AndroidManifest.xml $B/app.ap_ ${P//\//.} > $B/r/com/android/tools/test_config.properties
[ "${1:-}" = start ] && { shift; set -- -Dtest=StartMainActivity -DfailIfNoTests=false "$@"; }
mvn -B clean test "$@"
