// Stand-in for Cobblemon's Gender (Cobblemon is not served).
package com.cobblemon.mod.common.pokemon;

public enum Gender { MALE, FEMALE, GENDERLESS }
