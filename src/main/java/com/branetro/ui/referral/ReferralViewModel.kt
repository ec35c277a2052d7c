/*
 * Gives the referral screen a parent repository, a disposable container and referral state, and
 * disposes pending subscriptions when the ViewModel is cleared.
 */
package com.branetro.ui.referral

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.branetro.repository.ParentRepository
import io.reactivex.disposables.CompositeDisposable

class ReferralViewModel(private val repository: ParentRepository): ViewModel() {

  private val compositeDisposable = CompositeDisposable()

  private val _state = MutableLiveData<ReferralState>()

  override fun onCleared() {
    compositeDisposable.clear()
  }
}
