// Stand-in for DataFixerUpper (data type of a fixer): only what this mod calls (passed as null).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
