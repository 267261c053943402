// Stand-in for Forge's RenderNameTagEvent: its result decides whether a name tag is drawn.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RenderNameTagEvent extends Event {
}
