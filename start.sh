#!/usr/bin/env bash
# Starts the stand-in client (stubs/) with the mod loaded; the working directory is the game folder
# unless --gamedir says otherwise. Builds the project first when it has not been built yet.
set -euo pipefail
root="$(cd "$(dirname "$0")" && pwd)"
agent="$root/target/epic_fight_sheathing_master-1.0.0-agent.jar"
if [ ! -f "$agent" ] || [ ! -f "$root/target/classpath.txt" ]; then
    (cd "$root" && mvn -B -q package -DskipTests >&2)
fi
exec java -javaagent:"$agent" -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" efsm.host.Start "$@"
