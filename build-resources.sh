#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpacks each AAR (copied to target/aar-files by the pom) and its
# classes into target/classes, then links the AARs' and the app's resources with aapt2, giving R of
# the app and of each AAR package under target/generated-sources/r, and target/app.apk for Robolectric.
set -e
mkdir -p target/aar target/flat target/classes target/generated-sources/r
res='' packages=com.stanley.pushlibrary
for aar in target/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=target/aar/$name
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'; fi
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "target/flat/$name.zip"
    res="$res -R target/flat/$name.zip"
  fi
done
aapt2 compile --dir src/main/res -o target/flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --java target/generated-sources/r \
  --auto-add-overlay $res -R target/flat/app.zip --extra-packages "$packages" -o target/app.apk
