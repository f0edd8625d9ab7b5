package mellevex.util;

import java.io.File;

import mellevex.imsession.IMEnvBase;

/**
 * Where a study's files lie: one folder per study under the repository's setting ($DATA for the
 * study's objects, $CACHE for the images made for viewers).
 */
public class RepositoryHandler
{
    public static final String DATA = "DATA";
    public static final String CACHE = "CACHE";

    public static String getLocation(String repository, String study)
    {
        return IMEnvBase.getEnv(repository) + "/" + study;
    }

    /**
     * The study's folder, made when it is missing; with clean, what it held is removed first.
     */
    public static String createLocation(String repository, String study, boolean clean)
    {
        String location = getLocation(repository, study);
        if (clean)
            Helper.removeDirectoryRecursively(location);
        new File(location).mkdirs();
        return location;
    }
}
