-- Test XMPP server config: Debian's prosody standing in for the company's XMPP server (not its real config).
-- Started by start.sh next to this file. Domain telrerex.local, MUC on conference.telrerex.local,
-- plain c2s on 127.0.0.1:5222 (or $XMPP_PORT), SASL PLAIN without TLS (Smack 3.2.1 has no SCRAM), data in /tmp.

local here = debug.getinfo(1, "S").source:match("^@(.*)[/\\][^/\\]*$") or ".";
plugin_paths = { here };

run_as_root = true;
local port = tonumber(os.getenv("XMPP_PORT")) or 5222;
local data = "/tmp/telrerex-prosody-" .. port;
data_path = data;
pidfile = data .. "/prosody.pid";
certificates = data;

c2s_ports = { port };
c2s_interfaces = { "127.0.0.1" };

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"ping";
	"offline";
	"posix";
};
modules_disabled = { "s2s"; "tls"; "limits" };

authentication = "internal_plain";
c2s_require_encryption = false;
allow_unencrypted_plain_auth = true;
c2s_stanza_size_limit = 10 * 1024 * 1024;

VirtualHost "telrerex.local"
	modules_enabled = { "muc_status_order" };

Component "conference.telrerex.local" "muc"
	modules_enabled = { "muc_maxusers" };
	muc_room_locking = false;
	muc_room_default_persistent = true;
	muc_room_default_public = true;
