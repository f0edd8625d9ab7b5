package mellevex.dotcom;

/**
 * What the multi-hub correction does with a study's copies outside its new owner: OBSOLETE keeps
 * them, marked obsolete; NUKE deletes them.
 */
public enum MultihubDeleteMode {
    OBSOLETE, NUKE
}
