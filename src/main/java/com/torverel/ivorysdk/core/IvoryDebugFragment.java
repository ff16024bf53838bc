/*
 * A Fragment that inflates its layout and places the view with id glSurfaceViewID using static
 * position and size fields. The static instance points at the fragment only while its view exists.
 */
package com.torverel.ivorysdk.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * The debug overlay's host. Its renderer is the native core's and is not here, so the surface
 * stays empty; only its rect follows SetIvoryDebugRect (pixels).
 */
public class IvoryDebugFragment extends Fragment
{
    /**
     * Static, so these values outlive any one fragment; SetGLSurfaceViewRect reads them each time
     * it runs.
     */
    static float _x, _y, _w, _h;
    static IvoryDebugFragment instance = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.ivorydebugfragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // instance is set only once the view exists and is cleared in onDestroyView, so while it
        // is non-null getView returns a view.
        instance = this;
        SetGLSurfaceViewRect();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        instance = null;
    }

    void SetGLSurfaceViewRect()
    {
        View view = getView();
        if (view == null)
        {
            return;
        }
        View surface = view.findViewById(R.id.glSurfaceViewID);
        surface.setX(_x);
        surface.setY(_y);
        // Width and height are cut to int, so a width of 300.7 becomes 300 pixels.
        surface.setLayoutParams(new FrameLayout.LayoutParams((int) _w, (int) _h));
    }
}
