package com.mellelin.player.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellelin.player.R;

/**
 * ViewBinding для [activity_main.xml].
 * Предоставляет типобезопасные ссылки на элементы разметки.
 */
public final class ActivityMainBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final EditText textEdit;
    public final RelativeLayout videoView;
    public final TextureView textureView;
    public final SurfaceView svVideo;



    /**
     * Parameter order differs from field order. rootView and videoView share a type, so swapping
     * them still compiles.
     */
    private ActivityMainBinding(RelativeLayout rootView,SurfaceView svVideo, EditText textEdit, TextureView textureView, RelativeLayout videoView) {
        this.rootView = rootView;
        // Сохранение ссылок на Views
        this.svVideo = svVideo;
        this.textEdit = textEdit;
        this.textureView = textureView;
        this.videoView = videoView;

    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate the layout resource without attaching it to a parent.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes are not turned into layout params.
        return inflate(inflater, null, false);
    }

    /**
     * Inflate the layout resource and set it to the parent.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // 1. Ссылаемся на существующий layout-файл
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // Inflation never attaches. The parent only supplies layout params, and it must be
        // non-null when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        // 2. Вызываем метод bind, который разбирает `view`
        return bind(root);
    }

    /**
     * Bind the view to the binding class.
     */
    public static ActivityMainBinding bind(View view) {
        // Ищем View по очереди; missingId хранит ID последнего искомого View
        int missingId = R.id.svVideo;
        // Each ID is stored before its lookup, so the exception below names the first absent view.
        // Lookups stop there, in the order svVideo, textEdit, textureView, videoView.
        SurfaceView svVideo = ViewBindings.findChildViewById(view, missingId);
        if (svVideo != null) {
            missingId = R.id.textEdit;
            EditText textEdit = ViewBindings.findChildViewById(view, missingId);
            if (textEdit != null) {
                missingId = R.id.textureView;
                TextureView textureView = ViewBindings.findChildViewById(view, missingId);
                if (textureView != null) {
                    missingId = R.id.videoView;
                    RelativeLayout videoView = ViewBindings.findChildViewById(view, missingId);
                    // The view passed to bind must itself be a RelativeLayout, or the cast below
                    // throws ClassCastException.
                    if (videoView != null) {
                        // Создаем экземпляр биндинга, передавая найденные View
                        return new ActivityMainBinding(
                                (RelativeLayout) view, // rootView - это корневой вид, переданный методу bind
                                svVideo,           // SurfaceView
                                textEdit,           // EditText

                                textureView,       // TextureView
                                videoView          // RelativeLayout для видео


                        );
                    }
                }
            }
        }

        // Одно из необходимых View не найдено
        String missingName = view.getResources().getResourceName(missingId);
        // Reached only when one of the four lookups returned null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }
}
