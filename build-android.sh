#!/usr/bin/env bash
# The Android steps Maven has no plugin for, run by maven-antrun in generate-sources:
# AAR classes onto the class path, R from aapt, GlideApp from Glide's compiler, then Kotlin.
# COMPILE_CP and PLUGIN_CP come from Maven (the compile class path and antrun's own).
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/glide $T/glide-out

# AAR classes go to target/classes, so every later step and the tests see them;
# the test-only AARs (androidx.test) go to target/test-classes.
res_args=() packages=()
for file in $T/aars/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  out=$T/classes
  case "$aar" in *monitor*|*espresso*) out=$T/test-classes;; esac
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out" -x 'META-INF/*'
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'; done
  if [ "$out" = $T/classes ] && [ -s "$aar/R.txt" ]; then
    [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done

# R for the app and for every library with resources.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.dordaro.relax
EOF

# GlideApp and its helpers, from the app's @GlideModule.
javac -proc:only -processorpath "$PLUGIN_CP" -cp "$COMPILE_CP" -sourcepath src/main/java:stubs \
  -s $T/generated-sources/glide -d $T/glide-out -implicit:none src/main/java/com/dordaro/relax/RelaxGlideModule.java

# Kotlin, seeing the Java sources directly; javac then compiles the Java against its output.
kotlin_cp=$(tr ':' '\n' <<<"$PLUGIN_CP" | grep -E '/(kotlin-[a-z-]+|trove4j|annotations)-[0-9][^/]*\.jar$' | grep -v kotlin-android-extensions | paste -sd:)
extensions=$(tr ':' '\n' <<<"$PLUGIN_CP" | grep kotlin-android-extensions)
java -cp "$kotlin_cp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -module-name relax \
  -jvm-target 1.8 -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:warn -nowarn -cp "$COMPILE_CP" -d $T/classes \
  -Xplugin="$extensions" \
  -P plugin:org.jetbrains.kotlin.android:package=com.dordaro.relax \
  -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
  src/main/java stubs $T/generated-sources/r $T/generated-sources/glide
