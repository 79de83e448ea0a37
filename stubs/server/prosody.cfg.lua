-- Stand-in for the app's XMPP server (not part of the app): Prosody config used by
-- start-servers.sh, which sets IXTAFEN_RUN_DIR (data, log, certificate) and IXTAFEN_SERVER_DIR
-- (this folder, for mod_ixtafen).
run_as_root = true
data_path = ENV_IXTAFEN_RUN_DIR .. "/prosody"
log = ENV_IXTAFEN_RUN_DIR .. "/prosody.log"
plugin_paths = { ENV_IXTAFEN_SERVER_DIR }

modules_enabled = { "roster", "saslauth", "tls", "disco", "offline", "posix", "ixtafen" }
modules_disabled = { "s2s" }

c2s_ports = { 30000 }
c2s_interfaces = { "127.0.0.1", "::1" }
c2s_require_encryption = true
authentication = "internal_hashed"
certificates = ENV_IXTAFEN_RUN_DIR
ssl = { certificate = ENV_IXTAFEN_RUN_DIR .. "/localhost.crt", key = ENV_IXTAFEN_RUN_DIR .. "/localhost.key" }

http_ports = { 30080 }
http_interfaces = { "127.0.0.1" }
http_default_host = "localhost"
https_ports = { }

VirtualHost "localhost"
