#!/bin/bash
# Android resource step for a plain Maven build (run by exec-maven-plugin in generate-sources).
#   android-res.sh BASEDIR TARGETDIR [EXTRA_R_PACKAGES a:b:c] [BR_PACKAGES a:b:c]
# Needs Debian's aapt and android-framework-res 10.0.0+r36 (apt-get install aapt android-framework-res unzip).
#  - unpacks every AAR that maven-dependency-plugin copied into TARGET/aars/{main,test}
#  - puts their classes.jar (and libs/*.jar) into TARGET/classes (main) or TARGET/test-classes (test)
#  - rewrites aapt2-only syntax of the library res/ copies into aapt1 syntax
#  - runs aapt once over app res + all library res -> TARGET/android/resources.ap_ and R.java for the
#    app package, every library package that has resources, and EXTRA_R_PACKAGES
#  - compiles R.java (and generated BR.java) into TARGET/classes
#  - copies src/main/java minus the files named in tools/excluded-sources.txt to TARGET/main-src,
#    src/test/java and stubs/src likewise to TARGET/test-src
#  - writes TARGET/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
base=$1; target=$2; extra_r=${3:-}; br_pkgs=${4:-}
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  echo "android-res.sh: needs 'apt-get install aapt android-framework-res'" >&2; exit 1
fi
manifest=$base/src/main/AndroidManifest.xml

# the sources that compile so far: src/main/java less the files still listed as excluded
rm -rf "$target/main-src"; cp -r "$base/src/main/java" "$target/main-src"
# the tests and the stand-ins in stubs/src likewise: their lines start with src/test/java/ or stubs/src/
rm -rf "$target/test-src"; mkdir -p "$target/test-src"
for d in src/test/java stubs/src; do [ -d "$base/$d" ] && cp -r "$base/$d/." "$target/test-src/"; done
if [ -f "$base/tools/excluded-sources.txt" ]; then
  grep -v -e '^#' -e '^$' "$base/tools/excluded-sources.txt" | while read -r f; do
    case $f in
      src/test/java/*) rm -f "$target/test-src/${f#src/test/java/}" ;;
      stubs/src/*) rm -f "$target/test-src/${f#stubs/src/}" ;;
      *) rm -f "$target/main-src/$f" ;;
    esac
  done || true
fi
out=$target/android
# no class of an earlier build may stand in for a source that is excluded or gone now
rm -rf "$out" "$target/classes" "$target/test-classes"; mkdir -p "$out/aar" "$out/gen" "$target/classes" "$target/test-classes"

res_args=(); pkgs=()
unpack() {  # $1 = aar file, $2 = directory that receives its classes, $3 = "res" to use its resources
  local aar=$1 classes=$2 name d
  name=$(basename "$aar" .aar); d=$out/aar/$name
  mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$classes"
  done
  [ "${3:-}" = res ] || return 0
  if [ -d "$d/res" ]; then
    # aapt2-only syntax -> aapt1: <id name=x/>; format= on android: attrs in styleables;
    # android:lStar (API 31, unknown to the API 29 framework-res) becomes a local attr whose
    # R.styleable field keeps the name the library code uses (ColorStateListItem_android_lStar);
    # layout @id/x references to ids declared later in the same file
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$d/res")
  fi
  # library code reads its own R (e.g. androidx.appcompat.R): one R per package that has resources
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
# aapt1: the first -S wins where two directories define the same resource (--auto-add-overlay
# takes the rest): app res first, then the libraries in file-name order
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes" res; done
if compgen -G "$target/aars/test/*.aar" >/dev/null; then
  for aar in "$target"/aars/test/*.aar; do unpack "$aar" "$target/test-classes"; done
fi

[ -n "$extra_r" ] && pkgs+=(${extra_r//:/ })
extra=$(IFS=:; echo "${pkgs[*]}")
app_res=(); [ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${app_res[@]}" "${res_args[@]}" "${assets[@]}" \
  -I "$fw" -J "$out/gen" -F "$out/resources.ap_" --extra-packages "$extra"

# data-binding BR: _all = 0, then the BR.<name> the package's sources use, sorted, from 1
for p in ${br_pkgs//:/ }; do
  dir=$out/gen/${p//.//}; mkdir -p "$dir"
  names=$(grep -rhoE '\bBR\.[A-Za-z_][A-Za-z0-9_]*' "$base/src/main/java" 2>/dev/null \
          | sed 's/^BR\.//' | grep -vx '_all' | sort -u || true)
  {
    echo "package $p;"; echo "public class BR {"; echo "  public static final int _all = 0;"
    i=1; for n in $names; do echo "  public static final int $n = $i;"; i=$((i+1)); done
    echo "}"
  } > "$dir/BR.java"
done

find "$out/gen" -name '*.java' > "$out/sources.txt"
javac -nowarn -encoding UTF-8 -d "$target/classes" @"$out/sources.txt"

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOF
echo "android-res.sh: $(ls "$target"/aars/main/*.aar | wc -l) AARs, R for ${#pkgs[@]}+1 packages, apk $(stat -c %s "$out/resources.ap_") bytes"
