// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit;

public enum Sound { BLOCK_END_PORTAL_FRAME_FILL, BLOCK_GLASS_BREAK, ENTITY_VEX_HURT }
