#!/bin/bash
# Run by exec-maven-plugin in generate-sources. Needs: unzip, perl, aapt + android-framework-res (apt).
# In : target/aar-files/*.aar, target/aar-files-test/*.aar (maven-dependency-plugin copy-dependencies),
#      src/main/{AndroidManifest.xml,res,assets}
# Out: target/classes/**           main AARs' classes.jar + libs/*.jar, unpacked: javac, kotlinc, surefire see them
#      target/test-classes/**      test-scope AARs' classes (androidx.test:monitor from Robolectric)
#      target/generated-sources/r  R.java for the app package (aapt) + one R.java per library (gen-r.pl)
#      target/resources.ap_        compiled resources + binary manifest (+ assets) = Robolectric's android_resource_apk
set -euo pipefail
B=${1:-$PWD}; T=$B/target; H=$(cd "$(dirname "$0")" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar" "$T/generated-sources/r"; mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
unpack() {  # $1 = aar, $2 = class output dir; keeps META-INF/*.kotlin_module and services (Kotlin needs them)
  local d=$T/aar/$(basename "$1" .aar); mkdir -p "$d"; unzip -qqo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}
S=(); LIBS=()
for f in "$T"/aar-files-test/*.aar; do [ -f "$f" ] && unpack "$f" "$T/test-classes"; done
for f in "$T"/aar-files/*.aar; do
  unpack "$f" "$T/classes"; d=$T/aar/$(basename "$f" .aar)
  # framework-res.apk is API 29: drop library res for API 30+ qualifiers (e.g. material's values-v31)
  if [ -d "$d/res" ]; then
    find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
    S+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && LIBS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)=$d/R.txt")
done
[ ${#S[@]} -gt 0 ] && perl "$H/aar-res-fix.pl" "$T"/aar/*/res
A=(); [ -d "$B/src/main/assets" ] && A=(-A "$B/src/main/assets")
# app res first: aapt v1 takes the first -S as base and later ones as overlays; the app's values win
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${S[@]}" "${A[@]}" \
  -I $FW -J "$T/generated-sources/r" --output-text-symbols "$T" -F "$T/resources.ap_"
# the given code (and the vendor packages it holds) also reads the app's R under these packages: the full R under each name
for p in io.utk io.utk.analytics io.utk.android.ads com.torverel.ivorysdk.core com.mitalio.pick; do LIBS+=("$p=$T/R.txt"); done
perl "$H/gen-r.pl" "$T/R.txt" "$T/generated-sources/r" "${LIBS[@]}"
