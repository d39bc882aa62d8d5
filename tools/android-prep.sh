#!/usr/bin/env bash
# Android build steps that Maven has no plugin for. exec-maven-plugin runs this in generate-sources, in the project's
# base directory, after maven-dependency-plugin has copied the AARs to target/aar/{main,test}. Needs bash, unzip, perl,
# javac, aapt and Debian's android-framework-res (API 29's framework-res.apk, which aapt links against).
#  1. only when an input is newer than target/android/resources.ap_: unpacks the AARs, rewrites their resources
#     for aapt1, runs aapt (R.java for the app, for every AAR's package and for every package in r-packages.txt,
#     all with the same ids, compiled here; and the binary resources apk that Robolectric loads)
#  2. always: target/src-main = src/main/java (plus stubs/) minus the files listed in build-excludes.txt: kotlinc and javac
#     compile only that. target/classes is emptied, so nothing excluded survives there, and refilled with the
#     AARs' classes and the R classes, where kotlinc, javac and surefire see them (test-only AARs: target/test-classes)
#  3. writes Robolectric's com/android/tools/test_config.properties
set -euo pipefail
shopt -s globstar nullglob
T=target A=target/android MANIFEST=src/main/AndroidManifest.xml
# API 29's framework resources, from Debian's android-framework-res: aapt links against these
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
[[ -f $FRAMEWORK_RES ]] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

dups=$(cd "$T/aar" && ls main test | sed -n 's/-[0-9][^/]*\.aar$//p' | sort | uniq -d)
[[ -z $dups ]] || { echo "$T/aar holds two versions of: $dups -- run mvn clean" >&2; exit 1; }

# 1. AARs and aapt
inputs=(pom.xml "$0" "$MANIFEST" src/main/res "$T/aar"); [[ ! -f r-packages.txt ]] || inputs+=(r-packages.txt)
# the app's assets (fonts): packaged with the resources, and handed to Robolectric below
asset_args=(); [[ ! -d src/main/assets ]] || { inputs+=(src/main/assets); asset_args=(-A src/main/assets); }
if [[ ! -f $A/resources.ap_ || -n $(find "${inputs[@]}" -newer "$A/resources.ap_" -print -quit) ]]; then
  rm -rf "$A/gen" "$A/classes" "$A/test-classes" "$A/resources.ap_"
  mkdir -p "$A/gen" "$A/classes" "$A/test-classes"
  res_args=(); pkgs=()
  for scope in main test; do
    out=$A/classes; [[ $scope == test ]] && out=$A/test-classes
    for aar in "$T"/aar/$scope/*.aar; do
      dir=${aar%.aar}
      rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do unzip -q -o "$jar" -d "$out"; done
      [[ $scope == main && -d $dir/res ]] && res_args+=(-S "$dir/res")
      [[ $scope == main ]] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    done
  done
  # aapt (aapt1) does not know some aapt2 forms that these AARs use: rewrite them in place. Needed with this AndroidX
  # set (checked by dropping each rule): <id> in savedstate 1.1.0 and lifecycle-runtime/-viewmodel 2.3.1; format= on
  # android: attrs in constraintlayout 2.0.4; forward @id/ refs in material 1.4.0's layouts. (The newer AARs' <macro>
  # and % dimens are gone with them.)
  fix=$(cat <<'PERL'
my @files; chomp(@files = <STDIN>);
for my $f (@files) {
  my $s = do { open(my $fh, '<', $f) or die "$f: $!"; local $/; <$fh> }; my $o = $s;
  $s =~ s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;                     # no <id> shorthand
  $s =~ s{<attr\b[^>]*>}{my $t = $&; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t}ge; # no format= on android: attrs
  $s =~ s{"\@id/}{"\@+id/}g if $f =~ m{/layout[^/]*/[^/]+$};                           # no forward @id/ refs in layouts
  if ($s ne $o) { open(my $fh, '>', $f) or die; print $fh $s; }
}
PERL
)
  find "$T/aar/main" -path '*/res/*' -name '*.xml' | perl -e "$fix"
  # the app's own extra R packages (r-packages.txt): same ids as the manifest package's R
  if [[ -f r-packages.txt ]]; then pkgs+=($(sed 's/#.*//' r-packages.txt)); fi
  aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S src/main/res "${res_args[@]}" "${asset_args[@]}" -I "$FRAMEWORK_RES" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$A/gen" -F "$A/resources.ap_.tmp"
  # the 60-odd R classes are large and slow to compile: compile them here, once, not with the app's sources
  javac -nowarn --release 17 -d "$A/classes" $(find "$A/gen" -name '*.java')
  mv "$A/resources.ap_.tmp" "$A/resources.ap_"
fi

# 2. sources and class directories
rm -rf "$T/src-main" "$T/classes"; mkdir -p "$T/src-main" "$T/test-classes"
cp -a src/main/java/. "$T/src-main/"
# stand-ins for outside code that no registry serves (see README): compiled with the app
[[ ! -d stubs ]] || cp -a stubs/. "$T/src-main/"
if [[ -f build-excludes.txt ]]; then
  while IFS= read -r line || [[ -n $line ]]; do
    line=${line%%#*}; line=${line//[[:space:]]/}
    if [[ -n $line ]]; then for f in "$T"/src-main/$line; do rm -rf "$f"; done; fi
  done < build-excludes.txt
fi
cp -a "$A/classes" "$T/classes"; cp -a "$A/test-classes/." "$T/test-classes/"

# 3. Robolectric's binary resources mode
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$A/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
PROPS
