#!/usr/bin/env bash
# generate-sources step, after dependency:build-classpath wrote target/aar/{main,test}.list.
# 1. unpack AARs; classes.jar + libs/*.jar -> target/classes (main) / target/test-classes (test);
#    redone (after wiping that dir, so no stale classes) only when the AAR list changed
# 2. aapt: R.java for the app + each AAR package with resources + the SDK packages, and target/resources.ap_
# 3. test_config.properties telling Robolectric where the apk and manifest are
# usage: android-prep.sh <basedir> <build-dir> <app-package> <jar-tool> [extra R packages, ':'-separated]
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3; JAR=${4:-jar}; OWN=${5:-}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "android-prep: need 'apt-get install -y aapt android-framework-res'" >&2; exit 1; }

for kind in main test; do
  list=$OUT/aar/$kind.list; stamp=$OUT/aar/$kind.done
  dest=$OUT/classes; [ $kind = test ] && dest=$OUT/test-classes
  touch "$list"
  if cmp -s "$list" "$stamp" && [ -d "$dest" ]; then continue; fi
  rm -rf "$dest" "$OUT/aar/$kind"; mkdir -p "$dest" "$OUT/aar/$kind"
  i=0
  for f in $(tr ':' ' ' < "$list"); do
    i=$((i+1)); d=$OUT/aar/$kind/$(printf %03d $i)-$(basename "$f" .aar); mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$f")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$dest" && "$JAR" xf "$j"); fi
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  cp "$list" "$stamp"
done

GEN=$OUT/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
args=(package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml"
      -I "$FRAMEWORK" -J "$GEN" -F "$OUT/resources.ap_")
[ -d "$BASE/src/main/res" ] && args+=(-S "$BASE/src/main/res")     # first -S wins
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")
extra=()
[ -n "$OWN" ] && extra+=($(echo "$OWN" | tr ':' ' '))
for d in "$OUT"/aar/main/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then                   # the AAR's code uses <its package>.R
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && extra+=("$p")
  fi
done
[ ${#extra[@]} -gt 0 ] &&
  args+=(--extra-packages "$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)")
aapt "${args[@]}"

mkdir -p "$OUT/test-classes/com/android/tools"
printf '%s\n' "android_merged_manifest=$BASE/src/main/AndroidManifest.xml" \
  "android_resource_apk=$OUT/resources.ap_" "android_custom_package=$PKG" \
  > "$OUT/test-classes/com/android/tools/test_config.properties"
