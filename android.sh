#!/usr/bin/env bash
# The Android part of the build (run by Maven in generate-sources): unpacks the aar libraries that Maven copied into
# target/aar-files (their classes into target/classes, the test ones into target/test-classes), then makes R and the
# compiled resources (target/resources.ap_) from src/main/res and the libraries' res with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res)
packages=()
for f in $t/aar-files/*.aar $t/aar-test-files/*.aar; do
  [ -f "$f" ] || continue
  name=$(basename "$f" .aar)
  case "$f" in *aar-test-files*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  unzip -q -o "$f" -d $t/aar/$name
  for jar in $t/aar/$name/classes.jar $t/aar/$name/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $out -x 'META-INF/MANIFEST.MF'
  done
  if [ $out = $t/classes ] && [ -d $t/aar/$name/res ]; then
    res+=(-S $t/aar/$name/res)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/$name/AndroidManifest.xml | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$framework" \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
# src/main/java holds me.welretor.Manifest, the class aapt writes for the manifest's own permissions
rm -f $t/generated-sources/r/me/welretor/Manifest.java
