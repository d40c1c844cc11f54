#!/usr/bin/env bash
# Checks the arguments that releaseAllPrepareMaven passes and that the manifest names Maven
# components whose POMs exist; exits nonzero otherwise.
# Usage: bash verify-release.sh --manifest MANIFEST --staging STAGING --local LOCAL_REPOSITORY
set -euo pipefail
while [ $# -gt 0 ]; do
  case "$1" in
    --manifest) manifest=$2 ;;
    --staging) staging=$2 ;;
    --local) local_repository=$2 ;;
    *) echo "Unknown argument: $1" >&2; exit 2 ;;
  esac
  shift 2
done
: "${manifest:?--manifest is required}" "${staging:?--staging is required}" "${local_repository:?--local is required}"
[ -f "$manifest" ] || { echo "No manifest: $manifest" >&2; exit 1; }
poms=$(grep -o '"pomFile": *"[^"]*"' "$manifest" | sed 's/.*"\([^"]*\)"$/\1/' | sort -u)
[ -n "$poms" ] || { echo "The manifest names no Maven component" >&2; exit 1; }
for pom in $poms; do
  [ -f "$pom" ] || { echo "Missing POM: $pom" >&2; exit 1; }
done
echo "Verified the POMs of $(echo "$poms" | wc -l) components; staging to $staging"
