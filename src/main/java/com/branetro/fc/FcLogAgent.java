/*
 * Supplies the per-level loggers that FcLog forwards its calls to.
 */
package com.branetro.fc;

public interface FcLogAgent
{
    FcLog.FcLogger v();

    FcLog.FcLogger d();

    FcLog.FcLogger i();

    FcLog.FcLogger w();

    FcLog.FcLogger e();
}
