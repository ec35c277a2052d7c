/*
 * Records how the wizard ended, as one of two values: COMPLETED or SKIPPED.
 */
package com.branetro.model.events

class SignUpWizardEnded(val manner: Manner) {
  enum class Manner {
    COMPLETED,
    SKIPPED
  }
}
