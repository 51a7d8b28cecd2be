#!/bin/sh
# Builds the native stand-ins into target/lib: one small library (standin_jni.c) under each name
# that merlin.MerlinApp.loadLibraries loads; and the results viewer stand-in. Run by the Maven
# build from the project's root.
set -e
out=target/lib
mkdir -p "$out"
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for name in $(sed -n '/void loadLibraries/,/^   }/p' src/main/java/merlin/MerlinApp.java | grep -o 'loadLib("[A-Za-z_]*"' | cut -d'"' -f2 | sort -u); do
    gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$name.so" stubs/native/standin_jni.c
done
# the results viewer stand-in (results_viewer.c) in target/, the install folder of the programs run
# from target/classes, under the first name that merlin.actions.Behemoth.getBehemothLoc looks for
viewer=$(grep -o 'behemothNames.add("[A-Za-z_.]*")' src/main/java/merlin/actions/Behemoth.java | head -n 1 | cut -d'"' -f2)
gcc -o "target/$viewer" stubs/native/results_viewer.c
