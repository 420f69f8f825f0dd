package dev.peldenex.gravity;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity. No method of it is named anywhere, so it only registers.
 */
@CapacitorPlugin(name = "AppOptimization")
public class AppOptimizationPlugin extends Plugin {
}
