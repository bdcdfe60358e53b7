// Stand-in for Brigadier (CommandExceptionType): only what this mod calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
