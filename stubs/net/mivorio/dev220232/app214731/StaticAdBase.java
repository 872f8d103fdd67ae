// Stand-in for the base of the static (house) ad network, whose SDK is not available here: it
// shows no ad and loads nothing.
package net.mivorio.dev220232.app214731;

public class StaticAdBase extends NoOpAdNetwork {
}
