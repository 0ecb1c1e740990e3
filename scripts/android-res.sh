#!/usr/bin/env bash
# Android build steps that plain Maven cannot do, run by exec-maven-plugin in generate-sources
# after maven-dependency-plugin:copy-dependencies has copied every AAR to TARGET/aar-files/
# and scripts/Jetify.java has rewritten the support-library artifacts into TARGET/jetify-out/.
#
#   android-res.sh BASEDIR TARGET FRAMEWORK_RES_APK [STRIP_API31]
#
# 0. unzip each TARGET/aar-files/<g>.<a>-<v>.aar (and jetify-out/*) into TARGET/aar/<g>.<a>-<v>/
# 1. every AAR's classes.jar and libs/*.jar -> TARGET/classes (so javac and surefire see them)
# 2. Debian's aapt 1: src/main/res + every AAR res/ -> R.java for the app package and every
#    library package that has resources (--extra-packages), and TARGET/android/resources.ap_
# 3. TARGET/test-classes/com/android/tools/test_config.properties for Robolectric
#
# STRIP_API31=true lets aapt 1 (framework-res of API 29) link newer androidx (core >= 1.7):
# drops res/*-v31.. folders and the android:lStar attr from styleables, and aliases
# R.styleable.ColorStateListItem_android_lStar to ColorStateListItem_lStar. Not enough for
# material >= 1.6 (<macro> resources). Default false: pin androidx.core <= 1.6 instead.
set -euo pipefail

BASE=${1:?basedir}
T=${2:?target dir}
FW=${3:-/usr/share/android-framework-res/framework-res.apk}
STRIP_API31=${4:-false}

AAR="$T/aar"
CLASSES="$T/classes"
GEN="$T/generated-sources/r"
OUT="$T/android"
MANIFEST="$BASE/src/main/AndroidManifest.xml"

die() { echo "android-res.sh: $*" >&2; exit 1; }
command -v aapt >/dev/null 2>&1 || die "aapt not found (apt-get install aapt android-framework-res)"
[ -f "$FW" ] || die "framework resources $FW not found (apt-get install android-framework-res)"
[ -f "$MANIFEST" ] || die "$MANIFEST not found"
mkdir -p "$CLASSES" "$GEN" "$OUT" "$T/test-classes/com/android/tools"

start=$(date +%s%N)

# unzip FILE DIR [patterns...]: unzip if present, else the JDK's jar tool (no pattern support)
xzip() {
  local f=$1 d=$2; shift 2
  mkdir -p "$d"
  if command -v unzip >/dev/null 2>&1; then
    unzip -qo "$f" "$@" -d "$d" 2>/dev/null || [ $? -eq 11 ] || die "unzip $f failed"   # 11 = some pattern matched nothing
  else
    (cd "$d" && jar xf "$f") || die "jar xf $f failed"
  fi
}

# AARs are built with AAPT2, which accepts XML that aapt 1 rejects. Rewrite the unpacked copies:
#  - <id name="x"/>                       -> <item type="id" name="x"/>   ("Found tag id where item is expected")
#  - <attr format="f" name="android:x"/>  -> <attr name="android:x"/>     ("Attribute android:x has already been defined")
#  - @id/x used before the @+id/x that defines it (layouts)  -> declare every @+id in values/aapt1-ids.xml
aapt1_compat() {
  local res=$1
  [ -d "$res" ] || return 0
  find "$res" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  if [ "$STRIP_API31" = true ]; then
    find "$res" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>##g'
    find "$res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  fi
  declare_ids "$res" "$res/values/aapt1-ids.xml"
}

# declare_ids RESDIR OUTFILE: every @+id/NAME in RESDIR that values/ does not already declare
declare_ids() {
  local res=$1 out=$2 ids have
  ids=$(grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$res" --include='*.xml' 2>/dev/null | sed 's#@+id/##' | sort -u || true)
  [ -n "$ids" ] || return 0
  have=$(grep -rhoE '<item[^>]*type="id"[^>]*name="[^"]*"|<item[^>]*name="[^"]*"[^>]*type="id"' "$res"/values* 2>/dev/null \
         | sed -E 's/.*name="([^"]*)".*/\1/' | sort -u || true)
  mkdir -p "$(dirname "$out")"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    comm -23 <(printf '%s\n' "$ids") <(printf '%s\n' "$have") | sed '/^$/d' \
      | sed -E 's#(.*)#    <item type="id" name="\1"/>#'
    echo '</resources>'; } > "$out"
}

# ---------------------------------------------------------------- 0. unpack AARs
# inputs: TARGET/aar-files/*.aar (resolved AARs) and TARGET/jetify-out/*.{aar,jar} (rewritten
# support-library artifacts; a jar is treated as an AAR that has only classes.jar)
mkdir -p "$AAR"
keep=""
for f in "$T"/aar-files/*.aar "$T"/jetify-out/*.aar "$T"/jetify-out/*.jar; do
  [ -f "$f" ] || continue
  n=$(basename "$f"); n=${n%.aar}; n=${n%.jar}
  d="$AAR/$n"                              # name carries group, artifact and version
  keep="$keep $n "
  if [ ! -d "$d" ]; then
    case "$f" in
      *.jar) mkdir -p "$d" && cp "$f" "$d/classes.jar" ;;
      *)     xzip "$f" "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 'assets/*' 'jni/*'
             aapt1_compat "$d/res" ;;
    esac
    touch "$d"
  fi
done
# drop AARs no longer resolved (version changed)
for d in "$AAR"/*/; do
  [ -d "$d" ] || continue
  case "$keep" in *" $(basename "$d") "*) ;; *) rm -rf "$d" ;; esac
done

# ---------------------------------------------------------------- 1. library classes
# Extract only when the set of unpacked AARs changed (stamp = sorted list of AAR dirs).
stamp="$OUT/aar-classes.stamp"
list=$(ls -1 "$AAR" 2>/dev/null | sort || true)
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$list" ]; then
  # the AAR set changed: start target/classes afresh so no class of a dropped AAR lingers
  # (maven-compiler-plugin recompiles the app classes it finds missing)
  [ -f "$stamp" ] && find "$CLASSES" -mindepth 1 -delete
  n=0
  for d in "$AAR"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      if command -v unzip >/dev/null 2>&1; then
        unzip -qo "$j" -d "$CLASSES" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' \
          'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class' >/dev/null || die "unzip $j failed"
      else
        (cd "$CLASSES" && jar xf "$j") || die "jar xf $j failed"
        rm -rf "$CLASSES/module-info.class" "$CLASSES/META-INF/MANIFEST.MF" "$CLASSES/META-INF/versions"
      fi
      n=$((n+1))
    done
  done
  printf '%s' "$list" > "$stamp"
  echo "android-res.sh: extracted $n AAR jars into $CLASSES"
fi

# ---------------------------------------------------------------- 2. aapt
app_pkg=$(tr '\n' ' ' < "$MANIFEST" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
[ -n "$app_pkg" ] || die "no package attribute in $MANIFEST"

res_args=()
if [ -d "$BASE/src/main/res" ]; then
  res_args+=(-S "$BASE/src/main/res")   # first -S wins
  # the app's own layouts may also use @id/x before @+id/x (fine for AAPT2, not for aapt 1)
  rm -rf "$OUT/app-ids-res"; declare_ids "$BASE/src/main/res" "$OUT/app-ids-res/values/ids.xml"
  [ -d "$OUT/app-ids-res" ] && res_args+=(-S "$OUT/app-ids-res")
fi
pkgs=()
for d in "$AAR"/*/; do
  m="$d/AndroidManifest.xml"
  pkg=""
  [ -f "$m" ] && pkg=$(tr '\n' ' ' < "$m" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "${d%/}/res")
  fi
  # a library needs an R class when it declares resources (non-empty R.txt)
  if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && [ -s "$d/R.txt" ]; then
    pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]:-}" | sed '/^$/d' | sort -u | paste -sd: -)

asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args+=(-A "$BASE/src/main/assets")

rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FW" \
  -J "$GEN" ${extra:+--extra-packages "$extra"} \
  -F "$OUT/resources.ap_" \
  || die "aapt failed"

# aapt writes ~2 MB of Javadoc per R.java (one per package): drop it, javac is 3x faster
find "$GEN" -name R.java -print0 | xargs -0 -r perl -0pi -e 's{/\*\*.*?\*/}{}gs; s{\n\s*\n}{\n}g'

if [ "$STRIP_API31" = true ]; then
  # androidx.core >= 1.7 code reads R.styleable.ColorStateListItem_android_lStar, dropped above
  for r in $(grep -rl 'int ColorStateListItem_lStar' "$GEN" || true); do
    grep -q 'ColorStateListItem_android_lStar' "$r" || sed -i -E \
      's#^(\s*public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);)#\1\n    public static final int ColorStateListItem_android_lStar = \3;#' "$r"
  done
fi

# ---------------------------------------------------------------- 3. Robolectric
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$app_pkg
EOF

end=$(date +%s%N)
echo "android-res.sh: R.java for $app_pkg + $(printf '%s\n' "${pkgs[@]:-}" | sed '/^$/d' | sort -u | wc -l) library packages," \
     "$(( ${#res_args[@]} / 2 )) res dirs, in $(( (end-start)/1000000 )) ms"
