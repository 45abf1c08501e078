#!/usr/bin/env bash
# Android resources for the Maven build: run by exec-maven-plugin in generate-sources.
#  1. jetify the AARs named in $JETIFY (android.support -> androidx), unzip every AAR, put its classes into
#     $BUILD_DIR/classes (test AARs: $BUILD_DIR/test-classes);
#  2. make the libraries' res readable by Debian's aapt v1 (filters a-g below);
#  3. aapt: app res first (it overrides the libraries), then the libraries' res, assets merged;
#  4. one R class per library package, its symbols from the library's R.txt, its values from aapt's R.txt.
# Env: BUILD_DIR MANIFEST APP_RES FRAMEWORK_RES RES_APK APP_PACKAGE [APP_ASSETS JETIFY JETIFIER_LIB JETIFY_TOOL]
set -euo pipefail

: "${BUILD_DIR:?}" "${MANIFEST:?}" "${APP_RES:?}" "${FRAMEWORK_RES:?}" "${RES_APK:?}" "${APP_PACKAGE:?}"
APP_ASSETS=${APP_ASSETS:-}
JETIFY=${JETIFY:-}

AAR_FILES=$BUILD_DIR/aar-files
AAR_DIR=$BUILD_DIR/aar
JETIFIED=$BUILD_DIR/jetified
GEN=$BUILD_DIR/generated-sources/r
RTXT=$BUILD_DIR/r-txt
ASSETS=$BUILD_DIR/merged-assets
FW_ATTRS=$BUILD_DIR/framework-attrs.txt

for tool in aapt unzip perl; do
  command -v "$tool" >/dev/null || { echo "android-res.sh: '$tool' is missing (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES is missing (apt-get install -y android-framework-res)" >&2; exit 1; }
[ -f "$MANIFEST" ] || { echo "android-res.sh: $MANIFEST is missing" >&2; exit 1; }

rm -rf "$AAR_DIR" "$GEN" "$RTXT" "$ASSETS"
mkdir -p "$AAR_DIR/main" "$AAR_DIR/test" "$GEN" "$RTXT" "$ASSETS" "$BUILD_DIR/classes" "$BUILD_DIR/test-classes"

# ---- 1. jetify, unzip, classes ---------------------------------------------------------------------------
needs_jetify() {
  local name=$1 prefix
  for prefix in $JETIFY; do [[ $name == "$prefix"* ]] && return 0; done
  return 1
}

unpack_scope() {   # scope classes-dir
  local scope=$1 classes=$2 aar name dir jar
  [ -d "$AAR_FILES/$scope" ] || return 0
  for aar in "$AAR_FILES/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    if needs_jetify "$name"; then
      mkdir -p "$JETIFIED"
      if [ ! -s "$JETIFIED/$name.aar" ] || [ "$aar" -nt "$JETIFIED/$name.aar" ]; then
        echo "android-res.sh: jetifying $name"
        java -cp "$JETIFIER_LIB/*" "$JETIFY_TOOL" "$aar" "$JETIFIED/$name.aar.tmp"
        mv "$JETIFIED/$name.aar.tmp" "$JETIFIED/$name.aar"
      fi
      aar=$JETIFIED/$name.aar
    fi
    dir=$AAR_DIR/$scope/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
  done
  rm -rf "$classes/module-info.class" "$classes/META-INF/versions" "$classes/META-INF/MANIFEST.MF"
}
unpack_scope main "$BUILD_DIR/classes"
unpack_scope test "$BUILD_DIR/test-classes"

# ---- 2. aapt v1 filters for library res -------------------------------------------------------------------
framework_attrs() {
  if [ ! -s "$FW_ATTRS" ] || [ "$FRAMEWORK_RES" -nt "$FW_ATTRS" ]; then
    aapt dump resources "$FRAMEWORK_RES" | grep -o 'android:attr/[A-Za-z0-9_]*' | sed 's#android:attr/##' | sort -u > "$FW_ATTRS"
  fi
}

make_aapt1_readable() {   # res dir
  local res=$1 d q v f
  # e: -v30 and newer folders
  for d in "$res"/*/; do
    q=$(basename "$d")
    v=$(echo "$q" | grep -o -- '-v[0-9]\+' | tr -d -- '-v' || true)
    if [ -n "$v" ] && [ "$v" -ge 30 ]; then rm -rf "$d"; fi
  done
  # d: @id/x before @+id/x in layouts etc. (non-values xml)
  { grep -rl --include='*.xml' '"@id/' "$res" 2>/dev/null || true; } | { grep -v '/values[^/]*/' || true; } \
    | xargs -r sed -i 's#"@id/#"@+id/#g'
  # g: <macro>: inline @macro/x, drop the macros
  if grep -rqs '<macro' "$res"; then
    local macros
    macros=$(grep -rhs -o '<macro name="[^"]*">[^<]*</macro>' "$res" || true)
    { grep -rls '@macro/' "$res" || true; } | while read -r f; do
      MACROS="$macros" perl -0pi -e 'my %m; while ($ENV{MACROS} =~ /<macro name="([^"]*)">([^<]*)<\/macro>/g) { $m{$1} = $2 } s/\@macro\/([A-Za-z0-9_.]+)/exists $m{$1} ? $m{$1} : "\@macro\/$1"/ge' "$f"
    done
    { grep -rls '<macro' "$res" || true; } | xargs -r perl -0pi -e 's/\s*<macro name="[^"]*">[^<]*<\/macro>//g'
  fi
  # values files: a, b, c, f
  local values
  values=$(find "$res" -path '*/values*' -name '*.xml' 2>/dev/null)
  [ -n "$values" ] || return 0
  framework_attrs
  echo "$values" | FW_ATTRS="$FW_ATTRS" xargs -r perl -0pi -e '
    BEGIN { our %fw; local $/ = "\n"; open(my $fh, "<", $ENV{FW_ATTRS}) or die; while (<$fh>) { chomp; $fw{$_} = 1 } close $fh }
    our %fw;
    s/<id(\s[^>]*?)\s*\/>/<item type="id"$1\/>/g;                                       # a
    s/<id(\s[^>]*?)>\s*<\/id>/<item type="id"$1\/>/g;                                    # a
    s/(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g;                 # b
    s/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)/$1$2/g;                   # b
    s/<dimen(\s[^>]*)>\s*(-?[0-9.]+%p?)\s*<\/dimen>/<item type="dimen" format="fraction"$1>$2<\/item>/g;   # c
    s/\s*<attr\s+name="android:([A-Za-z0-9_]+)"[^>]*\/>/exists $fw{$1} ? $& : ""/ge;                        # f
    s/\s*<item\s+name="android:([A-Za-z0-9_]+)"[^>]*>[^<]*<\/item>/exists $fw{$1} ? $& : ""/ge;             # f
  '
}

LIB_RES=()
for dir in "$AAR_DIR"/main/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    make_aapt1_readable "$dir/res"
    LIB_RES+=(-S "$dir/res")
  fi
done

# ---- 3. aapt --------------------------------------------------------------------------------------------
APP_RES_ARGS=()
if [ -d "$APP_RES" ] && [ -n "$(ls -A "$APP_RES")" ]; then APP_RES_ARGS=(-S "$APP_RES"); fi

if [ -n "$APP_ASSETS" ] && [ -d "$APP_ASSETS" ]; then cp -r "$APP_ASSETS"/. "$ASSETS"/; fi
for dir in "$AAR_DIR"/main/*/; do
  if [ -d "$dir/assets" ]; then cp -rn "$dir/assets"/. "$ASSETS"/; fi
done
ASSET_ARGS=()
if [ -n "$(ls -A "$ASSETS")" ]; then ASSET_ARGS=(-A "$ASSETS"); fi

mkdir -p "$(dirname "$RES_APK")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" \
  "${APP_RES_ARGS[@]}" "${LIB_RES[@]}" \
  -I "$FRAMEWORK_RES" \
  "${ASSET_ARGS[@]}" \
  -J "$GEN" \
  --output-text-symbols "$RTXT" \
  -F "$RES_APK"

# ---- 4. library R classes -------------------------------------------------------------------------------
declare -A PKG_RTXT=()
for dir in "$AAR_DIR"/main/*/; do
  dir=${dir%/}
  [ -s "$dir/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | sed 's/package="\(.*\)"/\1/')
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] || continue
  PKG_RTXT[$pkg]="${PKG_RTXT[$pkg]:-} $dir/R.txt"
done

# Library R.txt lines that no resource defines (e.g. material's names from an older appcompat) are left out and
# listed in $RTXT/lacks.txt; on this set that is harmless.
: > "$RTXT/lacks.txt"
for pkg in "${!PKG_RTXT[@]}"; do
  out=$GEN/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  cat ${PKG_RTXT[$pkg]} | awk -v pkg="$pkg" -v app="$RTXT/R.txt" -v out="$out" -v lacksfile="$RTXT/lacks.txt" '
    BEGIN {
      while ((getline line < app) > 0) {
        split(line, f, " ")
        key = f[2] " " f[3]
        v = line; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
        val[key] = v; kind[key] = f[1]
      }
    }
    {
      key = $2 " " $3
      if (key in seen) next
      seen[key] = 1
      if (!(key in val)) { lacks++; next }
      if (!($2 in types)) { types[$2] = 1; order[++ntypes] = $2 }
      body[$2] = body[$2] sprintf("    public static final %s %s = %s;\n", kind[key], $3, val[key])
    }
    END {
      printf "/* Generated by tools/android-res.sh from the library R.txt and aapt R.txt. */\npackage %s;\n\npublic final class R {\n", pkg > out
      for (i = 1; i <= ntypes; i++) {
        t = order[i]
        printf "  public static final class %s {\n%s  }\n", t, body[t] > out
      }
      print "}" > out
      if (lacks > 0) printf "%s.R lacks %d symbol(s)\n", pkg, lacks >> lacksfile
    }'
done
echo "android-res.sh: $(ls "$AAR_DIR/main" | wc -l) main AARs, ${#PKG_RTXT[@]} library R classes ($(wc -l < "$RTXT/lacks.txt") lack symbols: $RTXT/lacks.txt), $(basename "$RES_APK") $(du -h "$RES_APK" | cut -f1)"
