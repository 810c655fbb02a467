// Stand-in for Minecraft (not served here): the teleport coordinates taken relative to the current ones.
package net.minecraft.world.entity;

public enum RelativeMovement { X, Y, Z, Y_ROT, X_ROT }
