// Stand-in for NeoForge FML (extension point marker): only what this mod calls.
package net.neoforged.fml;

public interface IExtensionPoint {
}
