#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, gathers their classes in target/aar-classes,
# compiles the app's and the libraries' resources with Debian's aapt (R classes for every package,
# target/resources.ap_) and writes the config that points Robolectric at them.
set -euo pipefail
base=$1 target=$2 excluded=${3:-}
# The Kotlin sources to compile: links to every file under src/main/java but the excluded ones.
rm -rf "$target/main-src"
(cd "$base/src/main/java" && find . -name '*.kt' -o -name '*.java') | while read -r file; do
  case " $excluded " in *" ${file#./} "*) continue ;; esac
  mkdir -p "$target/main-src/$(dirname "$file")"
  ln -s "$base/src/main/java/$file" "$target/main-src/$file"
done
aars=$target/aars unpacked=$target/aar-unpacked classes=$target/aar-classes gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
# The app's own modules that use an unqualified R.
packages=com.selvabex.checkdconfig:com.selvabex.checkdloadingview:com.selvabex.checkdauthmgr:com.selvabex.checkdpredictor
res_args=()
mkdir -p "$unpacked" "$classes" "$gen"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar) dir=$unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
assets=$base/src/main/assets
mkdir -p "$target/assets"
[ -d "$assets" ] && cp -r "$assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$target/assets" \
  -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.bratalix.boxinghub
PROPS
