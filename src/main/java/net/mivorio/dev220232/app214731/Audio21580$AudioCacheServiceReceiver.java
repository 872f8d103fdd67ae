package net.mivorio.dev220232.app214731;

// AudioCacheServiceReceiver is declared as a nested class of Audio21580.
