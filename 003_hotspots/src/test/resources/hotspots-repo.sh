#!/bin/bash
# Makes the test git repository for Hotspots in $1: a coupled pair, one owner, one who left, an excluded vendor folder.
set -e
D=$1; rm -rf "$D"; mkdir -p "$D"; cd "$D"
git init -q -b main
now=$(date +%s)
c() { # author daysago msg
  local who=$1 days=$2; shift 2
  git add -A
  GIT_AUTHOR_DATE="@$((now - days*86400)) +0000" GIT_COMMITTER_DATE="@$((now - days*86400)) +0000" \
    git -c user.name="$who" -c user.email="${who,,}@example.org" commit -q -m "$*"
}
mkdir -p src/core src/util src/app src/legacy vendor/lib "docs"
nest() { local i; for i in $(seq 1 $1); do printf 'fun f%s() {\n    if (x) {\n        for (y in z) {\n            while (w) {\n                go(%s)\n            }\n        }\n    }\n}\n' $i $i; done; }
echo "old" > src/legacy/Old.kt; c Erin 800 "ancient start"
for d in 250 240 230; do echo "// $d" >> src/legacy/Old.kt; nest 2 >> src/legacy/Old.kt; c Dave $d "legacy $d"; done
for i in $(seq 1 8); do
  who=Alice; [ $((i % 3)) = 0 ] && who=Bob
  nest $i > src/core/Engine.kt
  [ $i -le 6 ] && printf 'class EngineTest {\n    fun t%s() {\n        check(%s)\n    }\n}\n' $i $i >> src/core/EngineTest.kt
  echo "v$i" >> vendor/lib/big.js; nest 9 >> vendor/lib/big.js
  c $who $((100 - i*10)) "engine step $i"
done
for i in 1 2 3; do printf 'fun s%s() = "%s"\n' $i $i >> src/util/Strings.kt; c Carol $((50 - i)) "strings $i"; done
printf 'fun main() {\n    println("hi")\n}\n' > src/app/Main.kt; echo "# Demo" > README.md; c Alice 20 "app"
echo 'fun main() {}' >> src/app/Main.kt; echo "notes" > "docs/café notes.md"; c Bob 10 "notes"
echo "more" >> "docs/café notes.md"; c Carol 5 "more notes"
