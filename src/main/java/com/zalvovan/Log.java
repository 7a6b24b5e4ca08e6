package com.zalvovan;

/**
 * The log of the newer generation. It is the SDK's one log, net.zalvovan.Log: the same lines, the
 * same useLog switch and the same trace log, under the name the com.zalvovan files import.
 */
public class Log extends net.zalvovan.Log {
}
