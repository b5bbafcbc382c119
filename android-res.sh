#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin
# copied every AAR of the build (all scopes) into target/aars/. This script:
#  1. unpacks each AAR and puts its classes.jar and libs/*.jar into target/classes
#     (which is on both the compile and the test class path);
#  2. compiles app + AAR resources with aapt v1 into target/resources.ap_ and
#     target/generated-sources/r/**/R.java (app package + every library package);
#  3. writes com/android/tools/test_config.properties so Robolectric finds them.
set -eu
cd "$(dirname "$0")"
self=$(basename "$0")
T=$(pwd)/target
stamp=$T/android-res.stamp
# nothing to do when no input is newer than the last run (keeps javac from recompiling R)
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml pom.xml "$self" -newer "$stamp"; \
                              find "$T/aars" -maxdepth 1 -newer "$stamp")" ]; then
  exit 0
fi
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
set --            # becomes "-S <aar>/res" for every AAR with resources
pkgs=
for a in "$T"/aars/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -q "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id> tag and rejects a format on a framework attr reference
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    # aapt v1 wants an id declared before an @id/ reference to it (aapt2 does not)
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    set -- "$@" -S "$d/res"
  fi
  # an R class is needed only for a library whose R.txt lists symbols
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs $(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n1 | cut -d'"' -f2)"
  fi
done
pkgs=$(printf '%s\n' $pkgs | sort -u | grep -vx com.galnonia.scarystories | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -A src/main/assets "$@" \
  --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.galnonia.scarystories
PROPS
touch "$stamp"
