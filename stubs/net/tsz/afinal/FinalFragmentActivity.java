/*
 * Stand-in for the afinal library (not served by any registry): a support FragmentActivity that,
 * after each setContentView, binds every @ViewInject field to its view and listeners.
 */
package net.tsz.afinal;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import net.tsz.afinal.annotation.view.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FinalFragmentActivity extends FragmentActivity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		injectViews();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		injectViews();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		injectViews();
	}

	private void injectViews() {
		for (Class<?> c = getClass(); c != FinalFragmentActivity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				View view = findViewById(inject.id());
				try {
					field.setAccessible(true);
					field.set(this, view);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				if (view == null) {
					continue;
				}
				if (inject.click().length() > 0) {
					final Method method = findMethod(inject.click(), View.class);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							invoke(method, v);
						}
					});
				}
				if (inject.itemClick().length() > 0) {
					final Method method = findMethod(inject.itemClick(), AdapterView.class, View.class, int.class, long.class);
					((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							invoke(method, parent, v, position, id);
						}
					});
				}
			}
		}
	}

	private Method findMethod(String name, Class<?>... types) {
		try {
			return getClass().getMethod(name, types);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	private void invoke(Method method, Object... args) {
		try {
			method.invoke(this, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
