#!/usr/bin/env bash
# Android resource step of the Maven build, run by exec-maven-plugin in generate-sources:
#
#   android-resources.sh <basedir> <builddir> <framework-res.apk>
#
# Needs: aapt and framework-res.apk (apt-get install -y aapt android-framework-res), unzip (or the JDK's jar).
# Reads (written just before by maven-dependency-plugin:build-classpath, includeTypes=aar):
#   <builddir>/android/aars-main.txt   .aar files of compile+runtime scope, in Maven's classpath order
#   <builddir>/android/aars-all.txt    .aar files of every scope (adds test-only ones, e.g. androidx.test:monitor)
# Writes:
#   <builddir>/android/aar/<name>/               each AAR unpacked; its res/ rewritten so that aapt (v1) accepts it
#   <builddir>/classes/, <builddir>/test-classes/ each AAR's classes.jar and libs/*.jar extracted there, which puts
#                                                 them on Maven's compile/test classpaths (kotlinc, javac, surefire)
#   <builddir>/generated-sources/aapt/           R.java of the app (aapt) and of every library package (from the
#                                                 library's R.txt, with the app's final ids)
#   <builddir>/android/resources.ap_             compiled resources: resources.arsc, binary XML, manifest, assets
#   <builddir>/generated-test-resources/android/com/android/tools/test_config.properties  (read by Robolectric)
set -euo pipefail

BASE=$(cd "$1" && pwd)
OUT=$(mkdir -p "$2" && cd "$2" && pwd)
FRAMEWORK_RES=$3
FRAMEWORK_API=${FRAMEWORK_API:-29}   # API level of $FRAMEWORK_RES (Debian 12's android-framework-res: Android 10)
AAPT=${AAPT:-aapt}
SCRIPT=${BASH_SOURCE[0]}
A=$OUT/android
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
GEN=$OUT/generated-sources/aapt
CFG_DIR=$OUT/generated-test-resources/android/com/android/tools

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install -y android-framework-res" >&2; exit 1; }

unzip_to() { # <zip> <dir>   everything but META-INF/MANIFEST.MF
  mkdir -p "$2"
  if command -v unzip >/dev/null; then
    unzip -qo "$1" -x 'META-INF/MANIFEST.MF' -d "$2" 2>/dev/null || [ $? -eq 11 ]
  else
    (cd "$2" && jar xf "$1")
  fi
}

manifest_package() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -1; }

# <macro name="m">value</macro> (aapt2 only): replace @macro/m by its value in all files of the library
expand_macros() { # <res dir>
  local res=$1 script=$A/macros.sed
  grep -qs '<macro ' "$res"/values*/*.xml || return 0
  sed -n -E 's#^[[:space:]]*<macro name="([^"]+)">([^<]*)</macro>[[:space:]]*$#\1\t\2#p' "$res"/values*/*.xml |
    while IFS=$'\t' read -r name value; do
      value=$(printf '%s' "$value" | sed -e 's/[\\&|]/\\&/g')
      printf 's|@macro/%s([^A-Za-z0-9_.]\|$)|%s\\1|g\n' "$name" "$value"
    done > "$script"
  grep -rlZ '@macro/' "$res" | xargs -0 -r sed -i -E -f "$script"
  sed -i -E '/^[[:space:]]*<macro name="[^"]*">[^<]*<\/macro>[[:space:]]*$/d' "$res"/values*/*.xml
}

# Make a library's res/ acceptable to aapt v1 linked against API $FRAMEWORK_API
sanitize_res() { # <res dir>
  local f d lvl
  # 1. folders for API levels above framework-res cannot link (color-v31 uses @android:color/system_*,
  #    android:lStar, ...): drop them; the sandbox then uses the library's default resources
  for d in "$1"/*-v[0-9]*; do
    [ -d "$d" ] || continue
    lvl=$(basename "$d" | sed -n -E 's/.*-v([0-9]+)$/\1/p')
    if [ -n "$lvl" ] && [ "$lvl" -gt "$FRAMEWORK_API" ]; then rm -rf "$d"; fi
  done
  # 2. aapt2 macros
  expand_macros "$1"
  # 3. "@id/x" forward references in layouts etc. (aapt2 resolves them, v1 does not) -> "@+id/x"
  for f in "$1"/*/*.xml; do
    [ -f "$f" ] || continue
    case "$f" in */values*/*) continue ;; esac
    if grep -q '"@id/' "$f"; then sed -i 's#"@id/#"@+id/#g' "$f"; fi
  done
  # 4. values syntax that only aapt2 accepts
  for f in "$1"/values*/*.xml; do
    [ -f "$f" ] || continue
    sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
      "$f"
  done
}
# (android:lStar is API 31: core >= 1.7 declares it in styleable ColorStateListItem. The stand-in attribute
#  android_lStar keeps the field R.styleable.ColorStateListItem_android_lStar that androidx.core reads.)

# unpack one AAR (only when it changed) and extract its classes into <classes dir>
unpack_aar() { # <aar> <classes dir>
  local aar=$1 classes=$2 name d j
  name=$(basename "$aar" .aar)
  d=$A/aar/$name
  if [ ! -f "$d/.stamp" ] || [ "$aar" -nt "$d/.stamp" ] || [ "$SCRIPT" -nt "$d/.stamp" ] || [ ! -f "$classes/.aar-$name" ]; then
    rm -rf "$d"
    unzip_to "$aar" "$d"
    if [ -d "$d/res" ]; then sanitize_res "$d/res"; fi
    if [ -f "$d/classes.jar" ]; then unzip_to "$d/classes.jar" "$classes"; fi
    for j in "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip_to "$j" "$classes"; fi
    done
    touch "$d/.stamp" "$classes/.aar-$name"
  fi
}

mkdir -p "$A/aar" "$OUT/classes" "$OUT/test-classes"
read_list() { if [ -s "$1" ]; then tr ':' '\n' < "$1" | sed '/^$/d'; fi; }
mapfile -t MAIN_AARS < <(read_list "$A/aars-main.txt")
mapfile -t ALL_AARS < <(read_list "$A/aars-all.txt")

RES_ARGS=(-S "$APP_RES")       # app first: it overrides the libraries (aapt: later -S dirs are overlays)
LIB_DIRS=()
for aar in "${MAIN_AARS[@]}"; do
  unpack_aar "$aar" "$OUT/classes"
  d=$A/aar/$(basename "$aar" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  LIB_DIRS+=("$d")
done
for aar in "${ALL_AARS[@]}"; do  # test-only AARs: classes only
  case " ${MAIN_AARS[*]} " in *" $aar "*) continue ;; esac
  unpack_aar "$aar" "$OUT/test-classes"
done

# Skip aapt when nothing it reads has changed since the last run
STAMP=$A/aapt-inputs.sha1
inputs_hash() {
  { cat "$A/aars-main.txt" 2>/dev/null; echo "$FRAMEWORK_RES $FRAMEWORK_API"; sha1sum "$SCRIPT"
    for p in "$MANIFEST" "$APP_RES" "$APP_ASSETS"; do
      if [ -e "$p" ]; then find "$p" -type f -printf '%p %T@ %s\n'; fi
    done | sort; } | sha1sum
}
HASH=$(inputs_hash)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$HASH" ] && [ -f "$A/resources.ap_" ] && [ -f "$CFG_DIR/test_config.properties" ]; then
  echo "aapt: resources up to date"
  exit 0
fi
rm -f "$STAMP"

# assets: the app's, then the libraries' (first one wins)
rm -rf "$A/assets"; mkdir -p "$A/assets"
if [ -d "$APP_ASSETS" ]; then cp -r "$APP_ASSETS/." "$A/assets/"; fi
for d in "${LIB_DIRS[@]}"; do
  if [ -d "$d/assets" ]; then cp -rn "$d/assets/." "$A/assets/"; fi
done
ASSET_ARGS=()
if [ -n "$(ls -A "$A/assets")" ]; then ASSET_ARGS=(-A "$A/assets"); fi

rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -J "$GEN" --output-text-symbols "$A" -F "$A/resources.ap_"

# R.java for each library package: the symbols listed in its R.txt, with the ids of the app's R.txt
APP_PKG=$(manifest_package "$MANIFEST")
declare -A PKG_RTXT=()
for d in "${LIB_DIRS[@]}"; do
  [ -f "$d/R.txt" ] || continue
  p=$(manifest_package "$d/AndroidManifest.xml")
  if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then PKG_RTXT[$p]+="$d/R.txt "; fi
done
for p in "${!PKG_RTXT[@]}"; do
  # shellcheck disable=SC2086
  cat ${PKG_RTXT[$p]} | awk -v pkg="$p" -v appR="$A/R.txt" '
    BEGIN {
      while ((getline line < appR) > 0) {
        n = split(line, f, " "); key = f[2] " " f[3]
        v = line; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[key] = v
      }
    }
    NF >= 3 {
      key = $2 " " $3
      if (key in seen) next
      seen[key] = 1
      if (!($2 in body)) { types[++nt] = $2; body[$2] = "" }
      if (key in val) v = val[key]; else v = ($1 == "int[]") ? "{ }" : "0"
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " v ";\n"
    }
    END {
      print "/* Generated by build/android-resources.sh from the library R.txt and the app resource ids. */"
      print "package " pkg ";\n\npublic final class R {"
      for (i = 1; i <= nt; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
      print "}"
    }' > "$GEN/R-$p.java.tmp"
  mkdir -p "$GEN/${p//.//}"
  mv "$GEN/R-$p.java.tmp" "$GEN/${p//.//}/R.java"
done

mkdir -p "$CFG_DIR"
cat > "$CFG_DIR/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$A/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "$HASH" > "$STAMP"
echo "aapt: $(( ${#RES_ARGS[@]} / 2 )) res dirs -> $A/resources.ap_; R.java for $APP_PKG and ${#PKG_RTXT[@]} library packages"
