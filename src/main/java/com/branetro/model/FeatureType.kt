/*
 * Names two app features, snapshots and biometrics, as plain constants that carry no data.
 */
package com.branetro.model

enum class FeatureType {
    SNAPSHOTS, BIOMETRICS
}
