// Stand-in for the AdZerkNetwork ad network, whose SDK is not available here: it shows no ad and loads nothing.
package net.mivorio.dev220232.app214731;

public final class AdZerkNetwork extends NoOpAdNetwork {
}
