/*
 * Guice module that wires the library's services and sets up universal-image-loader. configure
 * runs configureStandard and then configureCustom: the first binds shared singletons and maps
 * abstract types to concrete ones, and the second asks Guice to inject Factory's static fields and
 * binds the navigation and service managers. The provider methods form a chain:
 * DisplayImageOptions feeds ImageLoaderConfiguration, which feeds the initialised ImageLoader.
 * Each is scoped as a singleton, so each is built once per injector.
 */
package com.zenvevia.amp.lib;

import android.app.Application;

import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.image.AmpImageDownloader;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.nav.NavigationManagerImpl;
import com.zenvevia.amp.lib.schedule.EventManager;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.sync.AbstractContentSyncer;
import com.zenvevia.amp.lib.sync.ContentSyncer;
import com.zenvevia.amp.lib.sync.LoadingDelegate;
import com.zenvevia.amp.lib.sync.LoadingService;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class AmpModule extends AbstractModule {

	
	
	/**
	 * Guice rejects two bindings for the same key, so a subclass that overrides configureStandard
	 * must not bind anything configureCustom already binds.
	 */
	@Override
	protected void configure() {
		configureStandard();
		configureCustom();
	}

	/**
	 * Subclass only if you want to throw out the default bindings
	 * strongly recommend calling configureCustom for the sake of initializing factory if no other reason
	 */
	public void configureStandard(){		
		// Bindings with in(Singleton.class) share one instance per injector, and an untargeted
		// binding like this lets Guice construct the class itself.
		bind(ServiceToTableMap.class).in(Singleton.class);
		bind(LoadingService.class).in(Singleton.class);
		// No scope is given for these linked bindings, so Guice builds a new LoadingActivity or
		// ContentSyncer for each injection unless that class declares its own scope.
		bind(LoadingDelegate.class).to(LoadingActivity.class);
		bind(AbstractContentSyncer.class).to(ContentSyncer.class);
		bind(AnalyticsManager.class).in(Singleton.class);
		bind(SponsorService.class).in(Singleton.class);
		bind(AmpLocationManager.class).in(Singleton.class);
		bind(FriendFinderManager.class).in(Singleton.class);
		bind(BillingManager.class).in(Singleton.class);

		bind(EventService.class).to(EventManager.class);
	}
	
	/**
	 * Call regardless of the standard binding choice in case they let you keep a non-standard binding
	 */
	public void configureCustom(){
		// Factory has static fields, so we make use of Guice's requestStaticInjection
		requestStaticInjection(Factory.class);
		// The static injection requested above fills Factory's @Inject navManager field with the
		// NavigationManager singleton bound below when the injector is created.
		bind(ServiceManager.class).in(Singleton.class);
		bind(NavigationManager.class).to(NavigationManagerImpl.class).in(Singleton.class);
		

	}

	/*
	 * This is where universal-image-loader is setup
	 */
	@Provides @Singleton
	ImageLoader provideImageLoader(Provider<ImageLoaderConfiguration> providerForImageLoaderConfig){
		// ImageLoader.getInstance() is process-wide, so the object returned here is the same one
		// other code gets from getInstance(); the singleton scope means init runs only once per
		// injector.
		ImageLoader.getInstance().init(providerForImageLoaderConfig.get());
		return ImageLoader.getInstance();
	}
	
	@Provides @Singleton
	ImageLoaderConfiguration provideImageLoaderConfiguration(Application context, Provider<DisplayImageOptions> providerForDisplayOptions){
		// Three loader threads at priority Thread.MIN_PRIORITY + 2 (1 + 2 = 3), an LRU memory
		// cache limited to 1,500,000 bytes, the library's AmpImageDownloader, and the default
		// display options from the provider below.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPoolSize(3)
			.threadPriority(Thread.MIN_PRIORITY + 2)
			.memoryCache(new LRULimitedMemoryCache(1500000)) 
			.imageDownloader(new AmpImageDownloader(context))
			.defaultDisplayImageOptions(providerForDisplayOptions.get())
			.build();
		return config;
	}
	
	@Provides @Singleton
	DisplayImageOptions provideDisplayImageOptionsDefault(){
		// These ImageParams are passed as the downloader extra, so any display call that does not
		// give its own options reaches AmpImageDownloader with them.
		ImageParams params = new ImageParams((-1),
				(-1), false);
		// cacheInMemory lets default displays use the LRU cache configured above, and the
		// placeholder drawable is shown while an image loads.
		DisplayImageOptions defaultOptions= new DisplayImageOptions.Builder()
			.cacheInMemory()
			.showStubImage(R.drawable.placeholder)
			.extraForDownloader(params)
			.build();
		return defaultOptions;
	}

	
}
