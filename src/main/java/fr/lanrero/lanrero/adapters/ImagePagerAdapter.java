/*
 * Pages through a list of images, one ImageSlideFragment per position, each built with the shared
 * fullscreen flag. instantiateItem records every attached fragment by position and destroyItem
 * drops it, so the fragments map holds only live pages.
 */
package fr.lanrero.lanrero.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import fr.lanrero.lanrero.models.ImageFile;
import fr.lanrero.lanrero.views.ImageSlideFragment;

import java.util.List;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {

	private final SparseArray<ImageSlideFragment> fragments = new SparseArray<>();
	/**
	 * Kept by reference, so getCount follows the list's current size.
	 */
	private final List<ImageFile> images;
	private boolean fullscreen;

	public ImagePagerAdapter(FragmentManager fragmentManager, List<ImageFile> listImages, boolean fullscreen) {
		super(fragmentManager);
		this.images = listImages;
		this.fullscreen = fullscreen;
	}

	public ImageSlideFragment createFragment(int position) {

		return ImageSlideFragment.newInstance(images.get(position), fullscreen);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Fragment getItem(int position) {

		return createFragment(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// super returns an existing or restored fragment when it has one and otherwise calls
		// getItem; either way the result is recorded.
		ImageSlideFragment fragment = (ImageSlideFragment) super.instantiateItem(container, position);
		fragments.put(position, fragment);
		return fragment;
	}

}
