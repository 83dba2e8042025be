-- Test-server module for prosody (not part of the app): prosody's rooms have no size. Offer
-- muc#roomconfig_maxusers in the room configuration form, keep the submitted value with the room
-- and publish it in the room's disco#info form, where the HTTP stand-in reads a group's size.
local field = "muc#roomconfig_maxusers";

module:hook("muc-config-form", function (event)
	table.insert(event.form, {
		name = field;
		type = "list-single";
		label = "Maximum number of occupants";
		options = { "50", "100", "500", "1000" };
		value = event.room._data.maxusers;
	});
end, 100-3);

module:hook("muc-config-submitted/" .. field, function (event)
	if event.value ~= event.room._data.maxusers then
		event.room._data.maxusers = event.value;
		event.status_codes["104"] = true;
	end
end);

module:hook("muc-disco#info", function (event)
	table.insert(event.form, { name = field; label = "Maximum number of occupants" });
	event.formdata[field] = event.room._data.maxusers;
end);
