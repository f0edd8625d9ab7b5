package mellevex.dotcom.multihub;

/**
 * An object (file) of a study.
 */
public class ObjectData {
    String name;

    public ObjectData(String name) {
	this.name = name;
    }

    // the file name in the study directory
    public String getName() {
	return name;
    }
}
