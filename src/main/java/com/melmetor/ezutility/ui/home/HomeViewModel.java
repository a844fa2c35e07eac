package com.melmetor.ezutility.ui.home;

import androidx.lifecycle.ViewModel;

/**
 * The model that HomeFragment gets from ViewModelProviders; it holds nothing yet.
 */
public class HomeViewModel extends ViewModel {
}
