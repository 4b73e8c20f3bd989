package com.mivorio.dev230101.app214421;

/**
 * Wraps a runnable, so it can be handed to a Handler to run later.
 */
final class DelayedRunnable implements Runnable
{
    private final Runnable runnable;

    DelayedRunnable(Runnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void run()
    {
        runnable.run();
    }
}
