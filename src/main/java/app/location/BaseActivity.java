/*
 * Base activity that passes its context through two wrappers and owns a ViewModelStore that
 * survives configuration changes through the non-configuration instance. It also tracks whether
 * instance state has been saved, and isStateSafe reports whether the activity is still live and
 * its state not yet saved.
 */
package app.location;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import util.Logger;

public abstract class BaseActivity extends Activity implements ViewModelStoreOwner {

	public ViewModelStore viewModelStore;
	private boolean stateSaved = false;
		
	@Override
    protected void attachBaseContext(Context base){
        // ConfigContextHelper is applied second, so its wrapper encloses the one from
        // ContextHelper.
        base = ContextHelper.wrap(base);
        base = ConfigContextHelper.wrap(base);
        super.attachBaseContext(base);
    }
	
	protected boolean isStateSafe(){
		if(isFinishing() || isDestroyed()) return false;
		if(stateSaved) return false;
		FragmentManager fm = this.getFragmentManager();
		if(fm == null) return false;
		// check if state is saved
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
		return (!fm.isStateSaved());
	}
		
	@Override
	public ViewModelStore getViewModelStore(){
		if (viewModelStore == null) {
			// After a configuration change, the store returned by onRetainNonConfigurationInstance
			// comes back here and is reused; otherwise a fresh store is created.
			final Object lastNonConfig = getLastNonConfigurationInstance();
			if (lastNonConfig instanceof ViewModelStore)
				viewModelStore = (ViewModelStore) lastNonConfig;
			if(viewModelStore == null) viewModelStore = new ViewModelStore();
		}
		return viewModelStore;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The start time is static, so only the first activity created in the process records it.
		if (Logger.appStartTime == 0L) Logger.appStartTime = System.currentTimeMillis();
		// The store is created before super.onCreate so that it already exists during the rest of
		// creation.
		getViewModelStore();
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The store is cleared only when the activity is really finishing, not when it is
		// recreated for a configuration change, so the retained store survives.
		if(isFinishing() && (viewModelStore != null)) viewModelStore.clear();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		this.stateSaved = false;
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return viewModelStore;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The flag is set before the super call and is reset only in onPostResume.
		this.stateSaved = true;
		super.onSaveInstanceState(outState);
	}
}
