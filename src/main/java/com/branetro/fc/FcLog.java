/*
 * Gives the rest of the program five fixed level loggers (verbose, debug, info, warn, error) that
 * pass every call on to whichever FcLogAgent was last installed with setLogAgent. Each logger
 * reads the shared static agent at call time rather than when it is created. References obtained
 * from v(), d(), i(), w() or e() can therefore be kept before any agent exists, and they start
 * forwarding once one is set. With no agent, enabled() reports false and log calls are dropped
 * without error. The agent supplies its own FcLogger per level, so formatting and output are
 * entirely up to it.
 */
package com.branetro.fc;

public final class FcLog
{
    /**
     * Shared by all five loggers and read on every call; it is null until setLogAgent is called,
     * and setting it back to null silences logging again.
     */
    private static FcLogAgent agent;

    /**
     * Forwards to agent.d(). The same check-for-agent-then-delegate pattern is repeated in the
     * other four loggers, with only the agent accessor changed.
     */
    private static final FcLogger debugLogger = new FcLogger()
    {
        @Override
        public boolean enabled()
        {
            // False when no agent is installed, so callers that guard costly message building with
            // enabled() skip that work before setup.
            return agent != null && agent.d().enabled();
        }

        @Override
        public void log(final String tag, final String msg)
        {
            // Each overload checks for the agent again, so a call made before setLogAgent is
            // simply discarded rather than throwing.
            if (agent != null)
            {
                agent.d().log(tag, msg);
            }
        }

        @Override
        public void log(final String tag, final Throwable throwable, final String msg)
        {
            if (agent != null)
            {
                agent.d().log(tag, throwable, msg);
            }
        }

        @Override
        public void log(final String tag, final Throwable t, final String format, Object... args)
        {
            if (agent != null)
            {
                // The varargs array is passed through unchanged, so the agent's logger sees
                // exactly the arguments the caller gave and does any formatting itself.
                agent.d().log(tag, t, format, args);
            }
        }

        @Override
        public void log(final String tag, final String format, Object... args)
        {
            if (agent != null)
            {
                agent.d().log(tag, format, args);
            }
        }
    };

    /**
     * Same forwarding as the debug logger, but through agent.v().
     */
    private static final FcLogger verboseLogger = new FcLogger()
    {
        @Override
        public boolean enabled()
        {
            return agent != null && agent.v().enabled();
        }

        @Override
        public void log(final String tag, final String msg)
        {
            if (agent != null)
            {
                agent.v().log(tag, msg);
            }
        }

        @Override
        public void log(final String tag, final Throwable throwable, final String msg)
        {
            if (agent != null)
            {
                agent.v().log(tag, throwable, msg);
            }
        }

        @Override
        public void log(final String tag, final Throwable t, final String format, Object... args)
        {
            if (agent != null)
            {
                agent.v().log(tag, t, format, args);
            }
        }

        @Override
        public void log(final String tag, final String format, Object... args)
        {
            if (agent != null)
            {
                agent.v().log(tag, format, args);
            }
        }
    };

    /**
     * Same forwarding, through agent.i().
     */
    private static final FcLogger infoLogger = new FcLogger()
    {
        @Override
        public boolean enabled()
        {
            return agent != null && agent.i().enabled();
        }

        @Override
        public void log(final String tag, final String msg)
        {
            if (agent != null)
            {
                agent.i().log(tag, msg);
            }
        }

        @Override
        public void log(final String tag, final Throwable throwable, final String msg)
        {
            if (agent != null)
            {
                agent.i().log(tag, throwable, msg);
            }
        }

        @Override
        public void log(final String tag, final Throwable t, final String format, Object... args)
        {
            if (agent != null)
            {
                agent.i().log(tag, t, format, args);
            }
        }

        @Override
        public void log(final String tag, final String format, Object... args)
        {
            if (agent != null)
            {
                agent.i().log(tag, format, args);
            }
        }
    };

    /**
     * Same forwarding, through agent.w().
     */
    private static final FcLogger warnLogger = new FcLogger()
    {
        @Override
        public boolean enabled()
        {
            return agent != null && agent.w().enabled();
        }

        @Override
        public void log(final String tag, final String msg)
        {
            if (agent != null)
            {
                agent.w().log(tag, msg);
            }
        }

        @Override
        public void log(final String tag, final Throwable throwable, final String msg)
        {
            if (agent != null)
            {
                agent.w().log(tag, throwable, msg);
            }
        }

        @Override
        public void log(final String tag, final Throwable t, final String format, Object... args)
        {
            if (agent != null)
            {
                agent.w().log(tag, t, format, args);
            }
        }

        @Override
        public void log(final String tag, final String format, Object... args)
        {
            if (agent != null)
            {
                agent.w().log(tag, format, args);
            }
        }
    };

    /**
     * Same forwarding, through agent.e().
     */
    private static final FcLogger errorLogger = new FcLogger()
    {
        @Override
        public boolean enabled()
        {
            return agent != null && agent.e().enabled();
        }

        @Override
        public void log(final String tag, final String msg)
        {
            if (agent != null)
            {
                agent.e().log(tag, msg);
            }
        }

        @Override
        public void log(final String tag, final Throwable throwable, final String msg)
        {
            if (agent != null)
            {
                agent.e().log(tag, throwable, msg);
            }
        }

        @Override
        public void log(final String tag, final Throwable t, final String format, Object... args)
        {
            if (agent != null)
            {
                agent.e().log(tag, t, format, args);
            }
        }

        @Override
        public void log(final String tag, final String format, Object... args)
        {
            if (agent != null)
            {
                agent.e().log(tag, format, args);
            }
        }
    };

    /**
     * Contract shared by the forwarding loggers here and by the per-level loggers an FcLogAgent
     * returns. The format overloads receive a format string plus arguments instead of a finished
     * message.
     */
    public interface FcLogger
    {
        boolean enabled();

        void log(final String tag, final String msg);

        void log(final String tag, final Throwable throwable, final String msg);

        void log(final String tag, final Throwable t, final String format, Object... args);

        void log(final String tag, final String format, Object... args);
    }



    /**
     * Takes effect for all five loggers at once, since they hold no agent of their own; passing
     * null turns all logging off.
     */
    public static void setLogAgent(final FcLogAgent fcLogAgent)
    {
        agent = fcLogAgent;
    }

    /**
     * Each accessor returns the same instance on every call, whether or not an agent has been set
     * yet.
     */
    public static FcLogger v()
    {
        return verboseLogger;
    }

    public static FcLogger d()
    {
        return debugLogger;
    }

    public static FcLogger i()
    {
        return infoLogger;
    }

    public static FcLogger w()
    {
        return warnLogger;
    }

    public static FcLogger e()
    {
        return errorLogger;
    }
}
