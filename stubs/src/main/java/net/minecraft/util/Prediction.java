// Stand-in for the host (Minecraft).
package net.minecraft.util;

/** Whether the client predicts an action or only the server performs it. */
public enum Prediction { SERVER_ONLY, CLIENT_PREDICTED }
