package com.melritix.commons.service.registry;

/**
 * The Start Level service allows querying and setting start levels of the
 * bundles as well as the currently active start level of the Framework.
 */
public interface StartLevel {

    /**
     * Return the active start level value of the Framework.
     *
     * @return The active start level value of the Framework.
     */
    public int getStartLevel();

    /**
     * Set the active start level value of the Framework.
     *
     * @param startlevel The requested active start level.
     */
    public void setStartLevel(int startlevel);

    /**
     * Return the assigned start level value for the specified {@link Bundle}.
     *
     * @param bundle The {@link Bundle} to be queried.
     * @return The assigned start level value for the specified {@link Bundle}.
     */
    public int getBundleStartLevel(Bundle bundle);

    /**
     * Assign a start level value for the specified {@link Bundle}.
     *
     * @param bundle The bundle for which the start level is assigned.
     * @param level  The start level for the specified {@link Bundle}.
     */
    public void setBundleStartLevel(Bundle bundle, int level);

    /**
     * Return the initial start level that will be assigned to newly installed bundles.
     *
     * @return The start level value that will be assigned to newly installed bundles.
     */
    public int getInitialBundleStartLevel();

    /**
     * Set the initial start level value that will be assigned to newly installed bundles.
     *
     * @param startlevel The initial start level value that will be assigned to newly installed bundles.
     */
    public void setInitialBundleStartLevel(int startlevel);

    /**
     * Returns whether the specified {@link Bundle} is persistently started.
     *
     * @param bundle The target bundle.
     * @return {@code true} if the specified {@link Bundle} is persistently started; {@code false} otherwise.
     */
    public boolean isBundlePersistentlyStarted(Bundle bundle);

}
