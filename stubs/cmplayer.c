/*
 * Stand-in for "cmplayer", the phone's FFmpeg-based decoder and renderer library, which is not
 * part of this repository. It has only the native methods that the Java calls, and hands the work
 * to Debian's FFmpeg: it opens and probes the file, runs a playback clock in milliseconds, decodes
 * the video frames and the sound up to that clock, and gives AudioThread the sound as 16-bit PCM.
 * It draws nothing. One file is open at a time; the audio thread and the main thread call in at
 * once, so every entry takes the mutex.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>

#define JNI(cls, name) Java_org_welrerio_android_cmplayer_##cls##_##name

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static AVFormatContext *fmt;
static AVCodecContext *video, *audio;
static int video_index = -1, audio_index = -1;
static SwrContext *swr;
static AVPacket *packet;
static AVFrame *frame;
static int64_t duration_ms;
static int64_t demux_ms;        /* time of the last packet read */
static int eof;
static int playing;
static int64_t clock_ms;        /* position when the clock last started, stopped or moved */
static int64_t clock_wall_ms;   /* wall time then */
static int out_channels;
static jbyteArray out_buffer;   /* AudioThread's buffer, given by nativeAudioInit */
static int out_buffer_len;
static uint8_t *pcm;            /* decoded PCM not yet handed on */
static int pcm_len, pcm_size;
static int frames;              /* video frames decoded since frames_from_ms */
static int64_t frames_from_ms, decode_us;

static int64_t wall_us(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000000LL + t.tv_nsec / 1000;
}

/* The clock runs while playing and stops at the end of the file. */
static int64_t position(void)
{
	int64_t ms = clock_ms + (playing ? wall_us() / 1000 - clock_wall_ms : 0);
	return ms < duration_ms ? ms : duration_ms;
}

static void set_clock(int64_t ms, int play)
{
	clock_ms = ms;
	clock_wall_ms = wall_us() / 1000;
	playing = play;
}

static void decode(AVCodecContext *dec, AVPacket *pkt)
{
	int64_t start = wall_us();
	if (avcodec_send_packet(dec, pkt) < 0)
		return;
	while (avcodec_receive_frame(dec, frame) == 0) {
		if (dec == video) {
			frames++;
		} else {
			int n = swr_get_out_samples(swr, frame->nb_samples);
			int need = pcm_len + n * out_channels * 2;
			if (need > pcm_size) {
				pcm = av_realloc(pcm, need);
				pcm_size = need;
			}
			uint8_t *dst = pcm + pcm_len;
			n = swr_convert(swr, &dst, n, (const uint8_t **) frame->extended_data, frame->nb_samples);
			if (n > 0)
				pcm_len += n * out_channels * 2;
		}
		av_frame_unref(frame);
	}
	if (dec == video)
		decode_us += wall_us() - start;
}

/* Reads and decodes the packets up to the clock, so that nothing runs ahead of it. Sound is
 * decoded only once AudioThread has given its buffer. */
static void advance(void)
{
	int64_t until = position();
	while (!eof && demux_ms <= until) {
		if (av_read_frame(fmt, packet) < 0) {
			eof = 1;
			if (video)
				decode(video, NULL);
			if (audio && out_buffer)
				decode(audio, NULL);
			break;
		}
		AVStream *stream = fmt->streams[packet->stream_index];
		if (packet->pts != AV_NOPTS_VALUE)
			demux_ms = av_rescale_q(packet->pts, stream->time_base, (AVRational) {1, 1000});
		if (packet->stream_index == video_index)
			decode(video, packet);
		else if (packet->stream_index == audio_index && out_buffer)
			decode(audio, packet);
		av_packet_unref(packet);
	}
}

static int open_decoder(int index, AVCodecContext **ctx)
{
	if (index < 0)
		return -1;
	const AVCodec *codec = avcodec_find_decoder(fmt->streams[index]->codecpar->codec_id);
	*ctx = avcodec_alloc_context3(codec);
	if (!codec || avcodec_parameters_to_context(*ctx, fmt->streams[index]->codecpar) < 0
			|| avcodec_open2(*ctx, codec, NULL) < 0) {
		avcodec_free_context(ctx);
		return -1;
	}
	return index;
}

static void close_file(JNIEnv *env)
{
	avcodec_free_context(&video);
	avcodec_free_context(&audio);
	swr_free(&swr);
	avformat_close_input(&fmt);
	av_packet_free(&packet);
	av_frame_free(&frame);
	if (out_buffer)
		(*env)->DeleteGlobalRef(env, out_buffer);
	out_buffer = NULL;
	video_index = audio_index = -1;
	duration_ms = demux_ms = frames_from_ms = decode_us = 0;
	eof = pcm_len = frames = 0;
	set_clock(0, 0);
}

JNIEXPORT jint JNICALL JNI(CMPlayer, nativeOpen)(JNIEnv *env, jobject self, jstring path, jint sdk)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	pthread_mutex_lock(&mutex);
	close_file(env);
	int ret = avformat_open_input(&fmt, name, NULL, NULL);
	if (ret == 0)
		ret = avformat_find_stream_info(fmt, NULL);
	if (ret >= 0) {
		video_index = open_decoder(av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0), &video);
		audio_index = open_decoder(av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0), &audio);
		if (audio) {
			AVChannelLayout layout;
			out_channels = audio->ch_layout.nb_channels > 1 ? 2 : 1;
			av_channel_layout_default(&layout, out_channels);
			if (swr_alloc_set_opts2(&swr, &layout, AV_SAMPLE_FMT_S16, audio->sample_rate,
					&audio->ch_layout, audio->sample_fmt, audio->sample_rate, 0, NULL) < 0
					|| swr_init(swr) < 0) {
				avcodec_free_context(&audio);
				audio_index = -1;
			}
		}
		ret = video || audio ? 0 : -1;
	}
	if (ret < 0) {
		close_file(env);
	} else {
		duration_ms = fmt->duration == AV_NOPTS_VALUE ? 0 : fmt->duration / 1000;
		packet = av_packet_alloc();
		frame = av_frame_alloc();
	}
	pthread_mutex_unlock(&mutex);
	(*env)->ReleaseStringUTFChars(env, path, name);
	return ret < 0 ? -1 : 0;
}

JNIEXPORT void JNICALL JNI(CMPlayer, nativeClose)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&mutex);
	close_file(env);
	pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL JNI(CMPlayer, nativePlay)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&mutex);
	if (fmt)
		set_clock(position(), 1);
	pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL JNI(CMPlayer, nativePause)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&mutex);
	set_clock(position(), 0);
	pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL JNI(CMPlayer, nativeSeek)(JNIEnv *env, jobject self, jlong ms)
{
	pthread_mutex_lock(&mutex);
	if (fmt) {
		if (ms < 0)
			ms = 0;
		av_seek_frame(fmt, -1, ms * (AV_TIME_BASE / 1000), AVSEEK_FLAG_BACKWARD);
		if (video)
			avcodec_flush_buffers(video);
		if (audio)
			avcodec_flush_buffers(audio);
		eof = pcm_len = frames = 0;
		demux_ms = decode_us = 0;
		set_clock(ms, playing);
		frames_from_ms = position();
	}
	pthread_mutex_unlock(&mutex);
}

JNIEXPORT jlong JNICALL JNI(CMPlayer, nativeGetCurrTime)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&mutex);
	jlong ms = fmt ? position() : 0;
	pthread_mutex_unlock(&mutex);
	return ms;
}

JNIEXPORT jlong JNICALL JNI(CMPlayer, nativeGetDurationTime)(JNIEnv *env, jobject self)
{
	return duration_ms;
}

/* Frames decoded per second of the clock, in hundredths; negative without video. */
JNIEXPORT jint JNICALL JNI(CMPlayer, nativeGetFPS)(JNIEnv *env, jobject self)
{
	jint fps = -1;
	pthread_mutex_lock(&mutex);
	if (video) {
		advance();
		int64_t ms = position() - frames_from_ms;
		fps = ms > 0 ? frames * 100000LL / ms : 0;
	}
	pthread_mutex_unlock(&mutex);
	return fps;
}

/* Average time in ms that one video frame took to decode. */
JNIEXPORT jint JNICALL JNI(CMPlayer, nativeGetVideoDecAvgTime)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&mutex);
	jint ms = frames ? decode_us / frames / 1000 : 0;
	pthread_mutex_unlock(&mutex);
	return ms;
}

JNIEXPORT jstring JNICALL JNI(CMPlayer, nativeGetPlayInfo)(JNIEnv *env, jobject self)
{
	char info[1024];
	jstring result = NULL;
	pthread_mutex_lock(&mutex);
	if (fmt) {
		int n = snprintf(info, sizeof info, "%s\n%s, %lld ms", fmt->url, fmt->iformat->long_name,
				(long long) duration_ms);
		if (video)
			n += snprintf(info + n, sizeof info - n, "\nvideo: %s %dx%d %.2f fps",
					avcodec_get_name(video->codec_id), video->width, video->height,
					av_q2d(fmt->streams[video_index]->avg_frame_rate));
		if (audio)
			snprintf(info + n, sizeof info - n, "\naudio: %s %d Hz, %d channels",
					avcodec_get_name(audio->codec_id), audio->sample_rate, audio->ch_layout.nb_channels);
		result = (*env)->NewStringUTF(env, info);
	}
	pthread_mutex_unlock(&mutex);
	return result;
}

JNIEXPORT jint JNICALL JNI(NativeSurfaceView, getVideoWidth)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&mutex);
	jint width = video ? video->width : 0;
	pthread_mutex_unlock(&mutex);
	return width;
}

JNIEXPORT jint JNICALL JNI(NativeSurfaceView, getVideoHeight)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&mutex);
	jint height = video ? video->height : 0;
	pthread_mutex_unlock(&mutex);
	return height;
}

/* {sample rate, channels, 1 for 16-bit, buffer bytes}, or null until a file with sound is open. */
JNIEXPORT jintArray JNICALL JNI(AudioThread, nativeAudioSetup)(JNIEnv *env, jclass cls)
{
	jintArray result = NULL;
	pthread_mutex_lock(&mutex);
	if (audio) {
		jint params[4] = {audio->sample_rate, out_channels, 1, audio->sample_rate * out_channels * 2 / 5};
		result = (*env)->NewIntArray(env, 4);
		(*env)->SetIntArrayRegion(env, result, 0, 4, params);
	}
	pthread_mutex_unlock(&mutex);
	return result;
}

JNIEXPORT jint JNICALL JNI(AudioThread, nativeAudioInit)(JNIEnv *env, jclass cls, jbyteArray buffer)
{
	pthread_mutex_lock(&mutex);
	if (out_buffer)
		(*env)->DeleteGlobalRef(env, out_buffer);
	out_buffer = (*env)->NewGlobalRef(env, buffer);
	out_buffer_len = (*env)->GetArrayLength(env, buffer);
	pthread_mutex_unlock(&mutex);
	return 0;
}

/* Fills AudioThread's buffer with the PCM decoded up to the clock and returns its length. */
JNIEXPORT jint JNICALL JNI(AudioThread, nativeAudioBufferLock)(JNIEnv *env, jclass cls)
{
	int n = 0;
	pthread_mutex_lock(&mutex);
	if (fmt && out_buffer && playing) {
		advance();
		n = pcm_len < out_buffer_len ? pcm_len : out_buffer_len;
		n -= n % (out_channels * 2);
		(*env)->SetByteArrayRegion(env, out_buffer, 0, n, (const jbyte *) pcm);
		memmove(pcm, pcm + n, pcm_len - n);
		pcm_len -= n;
	}
	pthread_mutex_unlock(&mutex);
	if (n == 0)
		usleep(20000); /* paused, closed or nothing new yet: wait instead of spinning */
	return n;
}

/* The buffer is filled under the mutex inside nativeAudioBufferLock, so nothing stays held. */
JNIEXPORT jint JNICALL JNI(AudioThread, nativeAudioBufferUnlock)(JNIEnv *env, jclass cls)
{
	return 0;
}
