-- Stand-in for the app's XMPP server side (not part of the app): a Prosody module that
-- answers a chat message carrying a body and a receipt request with a receipt from ack@<host>
-- (the app marks the message "sent"), bounces such a message to an unknown user with its content
-- kept (the app relays it through web API 3), stamps offline messages with the legacy jabber:x:delay
-- the app reads, and lets the web API stand-in create accounts and hand it stanzas to route
-- (POST /ixtafen/register user=&password=, POST /ixtafen/route with a stanza as the body)
-- on Prosody's http port, which the config binds to 127.0.0.1.
local st = require "util.stanza";
local xml = require "util.xml";
local formdecode = require "util.http".formdecode;
local datetime = require "util.datetime";
local usermanager = require "core.usermanager";
local jid_split = require "util.jid".split;

local function on_message(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type ~= "chat" or not stanza:get_child("body") then return; end
	if stanza.attr.id and stanza:get_child("request", "urn:xmpp:receipts") then
		origin.send(st.message({ from = "ack@" .. module.host, to = origin.full_jid })
			:tag("received", { xmlns = "urn:xmpp:receipts", id = stanza.attr.id }));
	end
	local node = jid_split(stanza.attr.to);
	if node and not usermanager.user_exists(node, module.host) then
		local bounce = st.clone(stanza);
		bounce.attr.to, bounce.attr.from, bounce.attr.type = stanza.attr.from, stanza.attr.to, "error";
		origin.send(bounce:tag("error", { type = "cancel" })
			:tag("service-unavailable", { xmlns = "urn:ietf:params:xml:ns:xmpp-stanzas" }));
		return true;
	end
end
module:hook("pre-message/bare", on_message);
module:hook("pre-message/full", on_message);

module:hook("message/offline/handle", function(event)
	event.stanza:tag("x", { xmlns = "jabber:x:delay", from = module.host, stamp = datetime.legacy() }):up();
end, 1);

module:depends("http");
module:provides("http", {
	route = {
		["POST /register"] = function(event)
			local form = formdecode(event.request.body);
			return usermanager.create_user(form.user, form.password, module.host) and "ok" or 500;
		end;
		["POST /route"] = function(event)
			local stanza = xml.parse(event.request.body);
			if not stanza then return 400; end
			module:send(stanza);
			return "ok";
		end;
	};
});
