// Stand-in for NeoForge FML (marker of mod bus events): only what this mod calls.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
