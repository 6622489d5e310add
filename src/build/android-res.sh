#!/usr/bin/env bash
# Run by exec-maven-plugin (generate-sources). Input: the AARs that maven-dependency-plugin copied
# into $out/aar/main (compile+runtime) and $out/aar/test (test-only, e.g. androidx.test:monitor).
# Output: AAR classes merged into target/classes (test ones into target/test-aar-classes),
# R.java for the app and every library package that AAR code references (one aapt run, same ids),
# target/resources.ap_ and Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
shopt -s nullglob
base=$1 out=$2 pkg=$3
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aars=$out/aars gen=$out/generated-sources/r cfg=$out/test-config/com/android/tools
# Up to date? (same AAR files, same app res/assets/manifest, same script)
stamp=$( (ls -l "$out"/aar/*/; find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" \
  "$0" -type f -printf '%p %s %T@\n' 2>/dev/null) | md5sum)
if [ -f "$out/resources.ap_" ] && [ "$(cat "$out/android-res.stamp" 2>/dev/null)" = "$stamp" ]; then
  echo "android-res: up to date"; exit 0
fi
rm -rf "$aars" "$gen" "$out/aapt"
mkdir -p "$aars" "$gen" "$cfg" "$out/aapt/lstar/res/values" "$out/classes" "$out/test-aar-classes"

# 1. Unpack each AAR; merge classes.jar and libs/*.jar into a class directory.
for scope in main test; do
  dest=$out/classes; [ "$scope" = test ] && dest=$out/test-aar-classes
  for f in "$out/aar/$scope"/*.aar; do
    d=$aars/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
  done
  rm -rf "$dest/META-INF"
done

# 2. Make library resources digestible for aapt v1 (Android 10) linked against framework-res API 29.
#  a) API 31+ qualifiers use framework symbols API 29 lacks (@android:color/system_*): drop them.
rm -rf "$aars"/*/res/*-v3[1-9] "$aars"/*/res/*-v3[1-9]-* "$aars"/*/res/*-v[4-9][0-9]*
#  b) <id name="x"/> is aapt2-only syntax.
grep -rlZ --include='*.xml' '<id name=' "$aars"/*/res 2>/dev/null |
  xargs -0 -r sed -i 's/<id name=/<item type="id" name=/g'
#  c) a format on a reference to an android: attr reads as a redefinition to aapt v1 (constraintlayout).
grep -rlZ --include='*.xml' '<attr format="[^"]*" name="android:' "$aars"/*/res 2>/dev/null |
  xargs -0 -r sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g'
#  d) aapt v1 allows no fraction in <dimen> (material: <dimen name="m3_fab_corner_size">30%</dimen>).
sed -i 's#<dimen name="\([^"]*\)">\([-0-9.]*%p\{0,1\}\)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#' \
  "$aars"/*/res/values*/*.xml
#  e) aapt v1 wants @+id for an id first defined later in the same file (material layouts).
find "$aars"/*/res -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
#  f) <macro> is aapt2-only: inline every @macro/NAME with its value, then drop the definitions.
for v in "$aars"/*/res/values/values.xml; do
  grep -q '<macro ' "$v" || continue
  sed -n 's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s#@macro/\1\\b#\2#g|p' "$v" > "$out/aapt/macros.sed"
  grep -rlZ --include='*.xml' '@macro/' "$(dirname "$(dirname "$v")")" | xargs -0 -r sed -i -f "$out/aapt/macros.sed"
  sed -i '/<macro /d' "$v"
done
#  g) androidx.core's ColorStateListItem styleable names android:lStar (API 31). Instead of deleting it,
#     give aapt a second -I: a tiny "android" package that defines attr lStar with its real id.
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$out/aapt/lstar/AndroidManifest.xml"
printf '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>\n' \
  > "$out/aapt/lstar/res/values/attrs.xml"
aapt package -f -x -M "$out/aapt/lstar/AndroidManifest.xml" -S "$out/aapt/lstar/res" -F "$out/aapt/lstar.apk"

# 3. One aapt run: app res first (wins), then every library res dir as an overlay.
#    --extra-packages: each AAR package whose R class some AAR class refers to (R is not in classes.jar).
res_args=(-S "$base/src/main/res")
for r in "$aars"/*/res; do res_args+=(-S "$r"); done
refs=$(for j in "$aars"/*/classes.jar; do unzip -p "$j"; done | grep -aoE '[A-Za-z0-9_/]+/R\$' | sort -u || true)
extra=()
for m in "$aars"/*/AndroidManifest.xml; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  if grep -qxF "${p//.//}/R\$" <<<"$refs"; then extra+=("$p"); fi
done
extra_csv=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -f "$out/resources.ap_"
if ! aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
     "${res_args[@]}" "${assets[@]}" -I "$fw" -I "$out/aapt/lstar.apk" \
     -J "$gen" --custom-package "$pkg" --extra-packages "$extra_csv" -F "$out/resources.ap_" > "$out/aapt/aapt.log" 2>&1; then
  grep -v 'ResourceType W' "$out/aapt/aapt.log" >&2; exit 1
fi

# 4. Tell Robolectric (binary resources mode) where the compiled resources are.
cat > "$cfg/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOF
echo "$stamp" > "$out/android-res.stamp"
echo "android-res: ${#extra[@]} library R packages, resources at $out/resources.ap_"
