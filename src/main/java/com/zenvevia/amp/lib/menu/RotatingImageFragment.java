/*
 * Shows one image as a menu page. newInstance stores the image path in the fragment arguments, and
 * onCreateView reads it back, inflates the page layout and hands the path to the image loader. The
 * loader fills the ImageView, with options built from the screen width, and is given a listener
 * that drives the page's progress bar while the image loads.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.image.AnimateWithBusyListener;
import com.zenvevia.amp.lib.image.ImageParams;

public class RotatingImageFragment extends AmpFragment {

    public static final String IMAGE_PATH_ARG       = "ImagePath";
    
    private String imagePath;
    
    public static final RotatingImageFragment newInstance(String imagePath) {

        RotatingImageFragment fragment = new RotatingImageFragment();

        Bundle bundle = new Bundle(1);
        // The path is stored with putSerializable and read back with getString, which works
        // because the stored object is a String.
        bundle.putSerializable(IMAGE_PATH_ARG, imagePath);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.rotating_image_menu_page, container, false);
        
        // The path is read on every view creation, so a recreated fragment reloads the same image.
        imagePath = getArguments().getString(IMAGE_PATH_ARG);

        setupImage(view);
        return view;
    }
    
    private void setupImage(View view) {
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        ImageParams customParams = new ImageParams(LibraryApplication.getScreenWidth(), -1, false);
        ProgressBar progress = (ProgressBar)view.findViewById(R.id.progressBar);
        providerForImageLoader.get().displayImage(imagePath, imageView, customParams.createNewOptions(),
                new AnimateWithBusyListener(progress));
    }
    
    
}
