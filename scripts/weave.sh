#!/usr/bin/env bash
# Binary weaving of the app's own classes with its aspect (aop/UserTokenExpireAop), run by
# exec-maven-plugin in process-classes, after javac:
#
#   weave.sh TARGET ASPECTJTOOLS_JAR CLASSPATH
#
# Only com/norravia/thd/** is woven (target/classes also holds the unpacked library classes):
# it is copied to TARGET/weave-in and ajc -inpath writes the woven classes back over it.
# A class woven by an earlier build is woven again from the original it carries (reweavable).
set -euo pipefail

T=${1:?target dir}
AJ=${2:?aspectjtools jar}
CP=${3:?classpath}

IN="$T/weave-in"
rm -rf "$IN" && mkdir -p "$IN/com/norravia"
cp -r "$T/classes/com/norravia/thd" "$IN/com/norravia/"

java -cp "$AJ" org.aspectj.tools.ajc.Main -17 -Xlint:ignore \
  -inpath "$IN" -classpath "$CP" -d "$T/classes"
echo "weave.sh: woven $(find "$IN" -name '*.class' | wc -l) classes"
