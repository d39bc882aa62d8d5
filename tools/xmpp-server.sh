#!/usr/bin/env bash
# The chat's XMPP server for tests and the start command: Debian's prosody on 127.0.0.1, no TLS,
# plain logins, one virtual host and its group-chat component (rooms stay when their last
# occupant leaves, as the chat's groups do), everything under one folder.
#   tools/xmpp-server.sh start DIR [DOMAIN] [PORT]   (defaults: localhost, 5222)
#   tools/xmpp-server.sh adduser DIR USER PASSWORD [DOMAIN]
#   tools/xmpp-server.sh stop DIR
set -euo pipefail
cmd=$1 dir=$(mkdir -p "$2" && cd "$2" && pwd)
cfg=$dir/prosody.cfg.lua
case $cmd in
start)
  domain=${3:-localhost} port=${4:-5222}
  mkdir -p "$dir/data"
  cat > "$cfg" <<CFG
pidfile = "$dir/prosody.pid"
data_path = "$dir/data"
run_as_root = true
daemonize = false
interfaces = { "127.0.0.1" }
c2s_ports = { $port }
s2s_ports = { }
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix", "carbons", "vcard_legacy" }
modules_disabled = { "s2s", "tls" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
log = { info = "$dir/prosody.log" }
VirtualHost "$domain"
Component "conference.$domain" "muc"
  muc_room_default_persistent = true
CFG
  setsid prosody --config "$cfg" > "$dir/stdout.log" 2>&1 < /dev/null &
  for _ in $(seq 1 50); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then exit 0; fi
    sleep 0.2
  done
  echo "prosody did not start: see $dir/prosody.log" >&2; exit 1 ;;
adduser)
  prosodyctl --config "$cfg" register "$3" "${5:-localhost}" "$4" < /dev/null ;;
stop)
  [[ -f $dir/prosody.pid ]] && kill "$(cat "$dir/prosody.pid")" 2>/dev/null || true ;;
esac
