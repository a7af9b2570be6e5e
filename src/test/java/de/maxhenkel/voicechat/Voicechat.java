// Stand-in for Simple Voice Chat's main class: the mod counts it as installed when this class is present.
package de.maxhenkel.voicechat;

/**
 * Empty on purpose: only the presence of this class is checked.
 */
public class Voicechat {
}
