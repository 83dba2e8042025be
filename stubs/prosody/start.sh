#!/bin/bash
# Starts the test XMPP server (Debian's prosody with prosody.cfg.lua next to this script, a stand-in for the
# company's XMPP server) in the background if it is not running yet, waits until it listens on 127.0.0.1:5222 (or $XMPP_PORT),
# then registers every user of ../server/seed.json (loginName / password, the same as the HTTP login).
# Data, pid and log (prosody.log): /tmp/telrerex-prosody-<port>. Stop it with: kill $(cat /tmp/telrerex-prosody-5222/prosody.pid)
DIR="$(cd "$(dirname "$0")" && pwd)"
CFG="$DIR/prosody.cfg.lua"
SEED="$DIR/../server/seed.json"
export XMPP_PORT=${XMPP_PORT:-5222}
DATA=/tmp/telrerex-prosody-$XMPP_PORT
DOMAIN=telrerex.local
set -o pipefail

listening() { (exec 3<>/dev/tcp/127.0.0.1/$XMPP_PORT) 2>/dev/null; }

mkdir -p "$DATA"
if ! listening; then
	if ! { [ -f "$DATA/prosody.pid" ] && kill -0 "$(cat "$DATA/prosody.pid")" 2>/dev/null; }; then
		nohup prosody -F --config "$CFG" >> "$DATA/prosody.log" 2>&1 &
	fi
	for i in $(seq 1 100); do
		listening && break
		sleep 0.2
	done
	if ! listening; then
		echo "prosody did not start, see $DATA/prosody.log" >&2
		exit 1
	fi
fi

python3 -c '
import json, sys
for u in json.load(open(sys.argv[1], encoding="utf-8"))["users"]:
	print("%s\t%s" % (u["loginName"], u["password"]))
' "$SEED" | while IFS=$'\t' read -r name password; do
	prosodyctl --config "$CFG" register "$name" "$DOMAIN" "$password" || exit 1
done
